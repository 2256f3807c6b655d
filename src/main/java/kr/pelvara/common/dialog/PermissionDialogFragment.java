/*
 * Bottom-sheet dialog that tells the user which permissions are needed and runs a callback when
 * the user confirms. The caller sets permissions before the sheet starts and onConfirmListener
 * before the confirm button is tapped; either one unset throws when read. onStart builds the
 * explanation text from the permission list, and onViewCreated wires the confirm button.
 * findCachedView memoizes view lookups in a map that onDestroyView clears.
 */
package kr.pelvara.common.dialog;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.Unit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.R;
import kr.pelvara.common.extensions.ListFactory;
import kr.pelvara.common.extensions.ListJoiner;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

public final class PermissionDialogFragment extends LayoutBottomSheetFragment {
    /**
     * Must be set before onStart runs, or the null check there throws.
     */
    public List<String> permissions;

    /**
     * Read only when the confirm button is tapped. getOnConfirmListener throws if it was never
     * set.
     */
    public kotlin.jvm.functions.Function0<Unit> onConfirmListener;
    /**
     * Created lazily by findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;

    public final void setPermissions(List<String> permissions) {
        Intrinsics.checkParameterIsNotNull(permissions, "<set-?>");
        this.permissions = permissions;
    }

    public final void setOnConfirmListener(kotlin.jvm.functions.Function0<Unit> onConfirmListener) {
        Intrinsics.checkParameterIsNotNull(onConfirmListener, "<set-?>");
        this.onConfirmListener = onConfirmListener;
    }

    // Lifecycle callback: shows which of the requested permissions are needed.
    @Override
    public void onStart() {
        super.onStart();

        // Storage-write, record-audio and camera permissions each add a line, in the order given.
        List<String> messages = ListFactory.createEmptyList();

        // An unset list throws here instead of causing a NullPointerException in the loop.
        if (permissions == null) {
            Intrinsics.throwUninitializedPropertyAccessException("permissions");
        }

        // Only three permissions add a line, and others are ignored. A duplicate entry adds its
        // line twice. For example, CAMERA then RECORD_AUDIO gives the camera text followed by the
        // record-audio text.
        for (String permission : permissions) {
            if (Intrinsics.areEqual(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                messages.add(getString(R.string.permission_write_storage));
            }

            if (Intrinsics.areEqual(permission, Manifest.permission.RECORD_AUDIO)) {
                messages.add(getString(R.string.permission_record_audio));
            }

            if (Intrinsics.areEqual(permission, Manifest.permission.CAMERA)) {
                messages.add(getString(R.string.permission_camera));
            }
        }
        TextView textViewPermissionList = (TextView) findCachedView(R.id.textViewPermissionList);
        Intrinsics.checkExpressionValueIsNotNull(textViewPermissionList, "textViewPermissionList");
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = getString(R.string.need_permissions);
        Intrinsics.checkExpressionValueIsNotNull(format, "getString(R.string.need_permissions)");
        // The lines are joined with ", " and substituted into the need_permissions format string;
        // Arrays.copyOf spreads them as varargs.
        Object[] args = new Object[]{ListJoiner.INSTANCE.join(messages, ", ")};
        String text = String.format(format, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
        textViewPermissionList.setText(text);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, bundle);
        ((Button) this.findCachedView(R.id.buttonConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Dismisses the sheet first, then runs the caller's callback.
                PermissionDialogFragment.this.dismiss();
                PermissionDialogFragment.this.getOnConfirmListener().invoke();
            }
        });
    }

    public PermissionDialogFragment() {
        // The layout resource is fixed at construction time.
        this.setLayoutResId(Integer.valueOf(R.layout.dialog_permissions));
    }

    @Override
    public void clearViewCache() {
        HashMap cacheMap = this.viewCache;
        if (cacheMap != null) {
            cacheMap.clear();
        }

    }

    public final kotlin.jvm.functions.Function0<Unit> getOnConfirmListener() {
        kotlin.jvm.functions.Function0<Unit> listener = this.onConfirmListener;
        if (listener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onConfirmListener");
        }

        return listener;
    }

    @Override
    public View findCachedView(int id) {
        // The cache is created on first lookup, including after onDestroyView has cleared it.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                // If the fragment has no view yet or any more, this returns null without caching
                // anything.
                return null;
            }

            view = root.findViewById(id);
            // A null result from findViewById is also stored, but get returns null for it, so the
            // next call looks it up again.
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping cached views here prevents a recreated view hierarchy from receiving views from
        // the destroyed one.
        clearViewCache();
    }
}
