/*
 * Bottom sheet dialog fragment that inflates its content from a layout id set before the view is
 * created. It memoizes findViewById lookups in a map keyed by view id, and empties that map when
 * the view is destroyed.
 */
package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Bottom sheet whose content is inflated from the layout resource set with {@link #setLayoutResId(Integer)}.
 */
public class LayoutBottomSheetFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
	private Integer layoutResId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkParameterIsNotNull(inflater, "inflater");
		// layoutResId must be set first: inflate takes an int, so a null id fails with a
		// NullPointerException when it is unboxed.
		return inflater.inflate(layoutResId, container, false);
	}

	public final void setLayoutResId(final Integer layoutResId) {
		this.layoutResId = layoutResId;
	}

	private HashMap viewCache;

	public void clearViewCache() {
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	/**
	 * Returns null without caching while the fragment has no view; a lookup that finds nothing
	 * stores null, so the next call searches again.
	 */
	public View findCachedView(int cachedViewId) {
		View result;
		if (viewCache == null) {
			viewCache = new HashMap();
		}
		Object cached = viewCache.get(Integer.valueOf(cachedViewId));
		if (cached == null) {
			View root = getView();
			if (root == null) {
				return null;
			}

			result = root.findViewById(cachedViewId);
			viewCache.put(Integer.valueOf(cachedViewId), result);
		} else {
			result = (View) cached;
		}

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map is emptied after the view is torn down, so views from a destroyed hierarchy are
		// never handed out after the view is recreated.
		clearViewCache();
	}
}
