package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import d.e.b.f_2;
import d.j_2;
import kr.pelvara.common.http.Page;

import java.util.List;

/**
 * List that pages backwards: the first page loads on start and older pages load as the user
 * scrolls near the top, with new rows added above the existing ones.
 */
public final class ReversedPageableListView<D> extends ListView {
	private d.e.a.a_2<Page<D>> supplier;
	private boolean pageable;
	private boolean loading;
	private b.b.b.b_2 disposable;
	private d.e.a.b_2<? super List<? extends D>, j_2> onLoadDataListener;
	private d.e.a.b_2<? super D, ? extends d.e.a.a_2<Page<D>>> nextSupplierFunction;

	public ReversedPageableListView(Context context) {
		super(context);
		f_2.b(context, "context");
	}

	public ReversedPageableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		f_2.b(context, "context");
		f_2.b(attrs, "attrs");
	}

	public ReversedPageableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		f_2.b(context, "context");
		f_2.b(attrs, "attrs");
	}

	public final void load(
		d.e.a.a_2<Page<D>> firstSupplier,
		d.e.a.b_2<? super D, ? extends d.e.a.a_2<Page<D>>> nextSupplierFunction,
		d.e.a.b_2<? super List<? extends D>, j_2> onLoadDataListener
	) {
		f_2.b(firstSupplier, "firstSupplier");
		f_2.b(nextSupplierFunction, "nextSupplierFunction");
		f_2.b(onLoadDataListener, "onLoadDataListener");
		// Disposes any load still running from an earlier call, so a late result cannot overwrite
		// the suppliers set here.
		final b.b.b.b_2 disposable = this.disposable;

		if (disposable != null) {
			disposable.a();
		}

		this.supplier = firstSupplier;
		this.onLoadDataListener = onLoadDataListener;
		this.nextSupplierFunction = nextSupplierFunction;

		loadFirstPage();
	}

	private void loadFirstPage() {
		setPageable(false);
		loading = false;

		d.e.a.b_2<Page<D>, j_2> callback = new PageLoadCallback();
		disposable = b.b.i.a_2.b().a((Runnable) () -> {
			Page<D> firstPage = supplier.invoke();
			callback.invoke(firstPage);
		});

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
				f_2.b(absListView, "absListView");
			}

			@Override
			public void onScroll(
				final AbsListView lw,
				final int firstVisibleItem,
				final int visibleItemCount,
				final int totalItemCount
			) {
				f_2.b(lw, "lw");
				// Paging stays off until a page reports more data, with one exception: a total of
				// exactly 1 row still lets loading go ahead.
				if (!pageable && totalItemCount != 1) {
					return;
				}

				// near the top of the list: fetch the next (older) page
				if (firstVisibleItem <= 10 && !loading) {
					loading = true;
					disposable = b.b.i.a_2.b().a((Runnable) () -> {
						final Page<D> nextPage = supplier.invoke();
						callback.invoke(nextPage);
					});
				}
			}
		});
	}

	private void setPageable(final boolean pageable) {
		if (this.pageable == pageable) {
			return;
		}

		this.pageable = pageable;

	}

	private class PageLoadCallback extends d.e.b.g implements d.e.a.b_2<Page<D>, j_2> {
		PageLoadCallback() {
			super(1);
		}

		public void accept(Page<D> data) {
			f_2.b(data, "data");
			final List<D> list = data.getContent();
			setPageable(data.isHasMore());

			if (!list.isEmpty()) {
				// The next page is keyed by the last element of this page; on an empty page the
				// supplier stays as it was and loading is never reset.
				supplier = nextSupplierFunction.invoke(list.get(list.size() - 1));

				b.b.a.b.a_2.a().a((Runnable) () -> {
					post(() -> {
						// Transcript mode is off while rows are inserted so the list keeps its
						// position, then switched back one post later so it takes effect after the
						// insert.
						setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
						onLoadDataListener.invoke(list);
						post(() -> {
							setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
							loading = false;
						});
					});
				});
			}
		}

		@Override
		public j_2 invoke(Page<D> data) {
			accept(data);
			return j_2.a;
		}
	}
}
