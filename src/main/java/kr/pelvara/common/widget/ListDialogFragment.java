package kr.pelvara.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import d.a.l;
import d.e.a.m;
import d.e.b.f_2;
import d.j_2;
import kr.pelvara.common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog listing dataList as text rows. Tapping a row reports the element and its position, then
 * dismisses the dialog.
 */
public final class ListDialogFragment<E> extends com.d.a.b.a.b_2 {
	private final List<E> dataList;
	private final String title;
	private final String subtitle;
	private final m<E, Integer, j_2> onItemSelected;
	private final d.e.a.b_2<E, String> elementToStringFunction;

	public ListDialogFragment(
		List<? extends E> dataList,
		String title,
		String subtitle,
		m<? super E, ? super Integer, j_2> onItemSelected,
		d.e.a.b_2<? super E, String> elementToStringFunction
	) {
		super();
		f_2.b(dataList, "dataList");
		f_2.b(elementToStringFunction, "elementToStringFunction");
		this.dataList = (List<E>) dataList;
		this.title = title;
		this.subtitle = subtitle;
		this.onItemSelected = (m<E, Integer, j_2>) onItemSelected;
		this.elementToStringFunction = (d.e.a.b_2<E, String>) elementToStringFunction;
	}

	public final List<E> getDataList() {
		return this.dataList;
	}

	public final m<E, Integer, j_2> getOnItemSelected() {
		return this.onItemSelected;
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		Dialog dialog = super.a(savedInstanceState);
		f_2.a(dialog, "super.onCreateDialog(savedInstanceState)");
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		f_2.b(inflater, "inflater");
		// findCachedView looks under the fragment's root view, which is not set while this method
		// runs, so the title and subtitle lookups below get null.
		final View root = inflater.inflate(R.layout.dialog_list, null);

		if (title != null) {
			final TextView titleView = (TextView) findCachedView(R.id.textViewListDialogTitle);
			f_2.a(titleView, "textViewListDialogTitle");
			titleView.setVisibility(View.VISIBLE);
			final TextView titleView1 = (TextView) findCachedView(R.id.textViewListDialogTitle);
			f_2.a(titleView1, "textViewListDialogTitle");
			titleView1.setText((CharSequence) title);
		}

		if (subtitle != null) {
			TextView subTitle = (TextView) findCachedView(R.id.textViewListDialogSubTitle);
			f_2.a(subTitle, "textViewListDialogSubTitle");
			subTitle.setVisibility(View.VISIBLE);
			final TextView subTitle1 = (TextView) findCachedView(R.id.textViewListDialogSubTitle);
			f_2.a(subTitle1, "textViewListDialogSubTitle");
			subTitle1.setText((CharSequence) subtitle);
		}

		return root;
	}

	@Override
	public void a(final View view, final Bundle savedInstanceState) {
		f_2.b(view, "view");
		super.a(view, savedInstanceState);

		// A null context is reported as an error here instead of failing inside the adapter.
		final Context requireContext = (Context) s();
		if (requireContext == null) {
			f_2.a();
		}
		Collection<? extends E> items = this.dataList;
		// The initial capacity comes from the collection size, defaulting to 10 for inputs that
		// are not collections.
		final List<String> strings = new ArrayList<>(l.a(items, 10));

		for (final E item : items) {
			final String text = this.elementToStringFunction.invoke(item);
			strings.add(text);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext, android.R.layout.simple_list_item_1, strings);
		final ListView listView = (ListView) findCachedView(R.id.listView);
		f_2.a(listView, "listView");
		listView.setAdapter((ListAdapter) adapter);
		((ListView) findCachedView(R.id.listView)).setOnItemClickListener((parent, view1, position, id) -> {
			// Positions match dataList indexes because the adapter holds one string per element in
			// the same order.
			final E selected = this.dataList.get(position);
			m<E, Integer, j_2> onItemSelected;
			onItemSelected = this.getOnItemSelected();
			if (onItemSelected != null) {
				onItemSelected.a(selected, position);
			}
			ListDialogFragment.this.d();
		});
	}

	/**
	 * Constructor for defaults: bit 2 clears title, bit 4 clears subtitle, bit 8 clears
	 * onItemSelected, and bit 16 swaps in String.valueOf for the text. For example, a mask of 6
	 * drops both titles.
	 */
	public ListDialogFragment(
		List dataList,
		String title,
		String subtitle,
		m onItemSelected,
		d.e.a.b_2 elementToStringFunction,
		int defaultsMask,
		d.e.b.d_2 marker
	) {
		this(dataList, (String) ((defaultsMask & 2) != 0 ? (String) null : title), (String) ((defaultsMask & 4) != 0 ? (String) null : subtitle), (m) ((defaultsMask & 8) != 0 ? (m) null : onItemSelected), (d.e.a.b_2) ((defaultsMask & 16) != 0 ? (d.e.a.b_2) DefaultToStringFunction.INSTANCE : elementToStringFunction));
	}

	private HashMap viewCache;

	public void clearViewCache() {
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	/**
	 * Same per-id view cache as the bottom sheet, which also caches null results; it returns null
	 * until the fragment has a root view.
	 */
	public View findCachedView(int cachedViewId) {
		View result;
		if (viewCache == null) {
			viewCache = new HashMap();
		}
		Object cached = viewCache.get(Integer.valueOf(cachedViewId));
		if (cached == null) {
			View root = F();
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
	public void l() {
		super.l();
		clearViewCache();
	}
}
