/*
 * Dialog fragment that shows elements as plain text rows, converting each element with a supplied
 * function. A tap hands the element and its position to an optional callback, then dismisses the
 * dialog. onCreateView inflates the layout and shows the title and subtitle only when that text is
 * non-null. onViewCreated then builds the rows and reaches the list view through an id-keyed view
 * cache, which is emptied in onDestroyView.
 */
package kr.pelvara.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kr.pelvara.common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class ListDialogFragment<E> extends com.trello.rxlifecycle3.components.support.RxAppCompatDialogFragment {
	private final List<E> dataList;
	private final String title;
	private final String subtitle;
	/**
	 * May be null; a tap then only dismisses the dialog.
	 */
	private final Function2<E, Integer, Unit> onItemSelected;
	/**
	 * Yields the row text for one element; the defaults constructor can substitute String.valueOf.
	 */
	private final kotlin.jvm.functions.Function1<E, String> elementToStringFunction;

	public ListDialogFragment(
		List<? extends E> dataList,
		String title,
		String subtitle,
		Function2<? super E, ? super Integer, Unit> onItemSelected,
		kotlin.jvm.functions.Function1<? super E, String> elementToStringFunction
	) {
		super();
		// Only dataList and the converter are required; title, subtitle and the callback may be
		// null.
		Intrinsics.checkParameterIsNotNull(dataList, "dataList");
		Intrinsics.checkParameterIsNotNull(elementToStringFunction, "elementToStringFunction");
		this.dataList = (List<E>) dataList;
		this.title = title;
		this.subtitle = subtitle;
		this.onItemSelected = (Function2<E, Integer, Unit>) onItemSelected;
		this.elementToStringFunction = (kotlin.jvm.functions.Function1<E, String>) elementToStringFunction;
	}

	public final List<E> getDataList() {
		return this.dataList;
	}

	public final Function2<E, Integer, Unit> getOnItemSelected() {
		return this.onItemSelected;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Intrinsics.checkExpressionValueIsNotNull(dialog, "super.onCreateDialog(savedInstanceState)");
		// Drops the window's title bar, so the layout's own title view is the only heading.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkParameterIsNotNull(inflater, "inflater");
		// The fragment's root view is not set while this method runs, so the title and subtitle are
		// looked up in the inflated root.
		final View root = inflater.inflate(R.layout.dialog_list, null);

		if (title != null) {
			final TextView titleView = root.findViewById(R.id.textViewListDialogTitle);
			Intrinsics.checkExpressionValueIsNotNull(titleView, "textViewListDialogTitle");
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		if (subtitle != null) {
			TextView subTitle = root.findViewById(R.id.textViewListDialogSubTitle);
			Intrinsics.checkExpressionValueIsNotNull(subTitle, "textViewListDialogSubTitle");
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(subtitle);
		}

		return root;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Intrinsics.checkParameterIsNotNull(view, "view");
		super.onViewCreated(view, savedInstanceState);

		// getContext is null when the fragment is not attached; throwNpe fails at once instead of
		// passing null to the adapter.
		final Context context = getContext();
		if (context == null) {
			Intrinsics.throwNpe();
		}
		Collection<? extends E> items = this.dataList;
		// collectionSizeOrDefault presizes the array with the list's size; 10 is only the fallback
		// for non-Collection iterables.
		final List<String> strings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));

		// Rows follow dataList order one-for-one, so an adapter position is also a dataList index.
		for (final E item : items) {
			final String text = this.elementToStringFunction.invoke(item);
			strings.add(text);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, strings);
		// The fragment's view is already set when onViewCreated runs, so the cached lookup works
		// here, and the second lookup below reuses the same cache entry.
		final ListView listView = (ListView) findCachedView(R.id.listView);
		Intrinsics.checkExpressionValueIsNotNull(listView, "listView");
		listView.setAdapter(adapter);
		((ListView) findCachedView(R.id.listView)).setOnItemClickListener((parent, view1, position, id) -> {
			// Position indexes dataList directly because each element produced exactly one row, in
			// order.
			final E selected = this.dataList.get(position);
			Function2<E, Integer, Unit> onItemSelected;
			onItemSelected = this.getOnItemSelected();
			if (onItemSelected != null) {
				onItemSelected.invoke(selected, position);
			}
			// Dismisses without throwing even if the tap arrives after the fragment's state has
			// been saved.
			ListDialogFragment.this.dismissAllowingStateLoss();
		});
	}

	/**
	 * Defaults constructor: each set bit in defaultsMask replaces one argument. Bit 2 clears the
	 * title, 4 the subtitle and 8 the callback, and 16 substitutes DefaultToStringFunction;
	 * dataList has no bit. Example: mask 24 (8|16) keeps both texts, drops the callback and shows
	 * rows with String.valueOf. The marker argument is not read.
	 */
	public ListDialogFragment(
		List dataList,
		String title,
		String subtitle,
		Function2 onItemSelected,
		kotlin.jvm.functions.Function1 elementToStringFunction,
		int defaultsMask,
		kotlin.jvm.internal.DefaultConstructorMarker marker
	) {
		this(dataList, (String) ((defaultsMask & 2) != 0 ? (String) null : title), (String) ((defaultsMask & 4) != 0 ? (String) null : subtitle), (Function2) ((defaultsMask & 8) != 0 ? (Function2) null : onItemSelected), (kotlin.jvm.functions.Function1) ((defaultsMask & 16) != 0 ? (kotlin.jvm.functions.Function1) DefaultToStringFunction.INSTANCE : elementToStringFunction));
	}

	private HashMap viewCache;

	public void clearViewCache() {
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	/**
	 * Returns null before the view exists and caches nothing then; a missing id is stored as null
	 * and searched again on the next call.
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
		// Emptying the cache after teardown keeps a recreated view from getting stale views from
		// the old hierarchy.
		clearViewCache();
	}
}
