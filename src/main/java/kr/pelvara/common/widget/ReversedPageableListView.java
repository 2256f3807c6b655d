/*
 * List view for lists that grow upward: it fetches pages on a background scheduler and asks for
 * more when the user scrolls near the top. load stores three things: a first-page supplier, a
 * function that builds the next supplier from a page's last element, and a listener that gets each
 * page's content. Each fetched page advances the supplier and reaches the listener on the main
 * thread, with transcript mode off while the rows are added. The loading flag keeps a scroll from
 * starting a second fetch until the previous page has been delivered.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kr.pelvara.common.http.Page;

import java.util.List;

public final class ReversedPageableListView<D> extends ListView {
	private kotlin.jvm.functions.Function0<Page<D>> supplier;
	private boolean pageable;
	/**
	 * Set when a scroll starts a fetch, and cleared only after that page's content has reached the
	 * listener.
	 */
	private boolean loading;
	/**
	 * Handle of the most recently scheduled fetch; load disposes it before replacing the
	 * suppliers.
	 */
	private io.reactivex.disposables.Disposable disposable;
	private kotlin.jvm.functions.Function1<? super List<? extends D>, Unit> onLoadDataListener;
	private kotlin.jvm.functions.Function1<? super D, ? extends kotlin.jvm.functions.Function0<Page<D>>> nextSupplierFunction;

	public ReversedPageableListView(Context context) {
		super(context);
		Intrinsics.checkParameterIsNotNull(context, "context");
	}

	public ReversedPageableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(attrs, "attrs");
	}

	public ReversedPageableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(attrs, "attrs");
	}

	/**
	 * Can be called again to restart from a new first page. This view never touches its adapter,
	 * so the listener must add the rows itself.
	 */
	public final void load(
		kotlin.jvm.functions.Function0<Page<D>> firstSupplier,
		kotlin.jvm.functions.Function1<? super D, ? extends kotlin.jvm.functions.Function0<Page<D>>> nextSupplierFunction,
		kotlin.jvm.functions.Function1<? super List<? extends D>, Unit> onLoadDataListener
	) {
		Intrinsics.checkParameterIsNotNull(firstSupplier, "firstSupplier");
		Intrinsics.checkParameterIsNotNull(nextSupplierFunction, "nextSupplierFunction");
		Intrinsics.checkParameterIsNotNull(onLoadDataListener, "onLoadDataListener");
		final io.reactivex.disposables.Disposable disposable = this.disposable;

		if (disposable != null) {
			disposable.dispose();
		}

		this.supplier = firstSupplier;
		this.onLoadDataListener = onLoadDataListener;
		this.nextSupplierFunction = nextSupplierFunction;

		loadFirstPage();
	}

	private void loadFirstPage() {
		// Paging stays off until a delivered page reports that more data exists.
		setPageable(false);
		loading = false;

		kotlin.jvm.functions.Function1<Page<D>, Unit> callback = new PageLoadCallback();
		// The supplier runs on an io scheduler thread, never the main thread.
		disposable = io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
			Page<D> firstPage = supplier.invoke();
			callback.invoke(firstPage);
		});

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
				Intrinsics.checkParameterIsNotNull(absListView, "absListView");
			}

			@Override
			public void onScroll(
				final AbsListView view,
				final int firstVisibleItem,
				final int visibleItemCount,
				final int totalItemCount
			) {
				Intrinsics.checkParameterIsNotNull(view, "view");
				// Scroll callbacks go on only while paging is on, or when the list holds exactly
				// one item.
				if (!pageable && totalItemCount != 1) {
					return;
				}

				// near the top of the list: fetch the next (older) page
				if (firstVisibleItem <= 10 && !loading) {
					loading = true;
					disposable = io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
						// This supplier is the one PageLoadCallback built from the previous page's
						// last element.
						final Page<D> nextPage = supplier.invoke();
						callback.invoke(nextPage);
					});
				}
			}
		});
	}

	private void setPageable(final boolean pageable) {
		// Only stores the flag; repeated values are ignored.
		if (this.pageable == pageable) {
			return;
		}

		this.pageable = pageable;

	}

	private class PageLoadCallback extends kotlin.jvm.internal.Lambda<Unit> implements kotlin.jvm.functions.Function1<Page<D>, Unit> {
		PageLoadCallback() {
			super(1);
		}

		public void accept(Page<D> data) {
			Intrinsics.checkParameterIsNotNull(data, "data");
			final List<D> list = data.getContent();
			// hasMore decides whether later scrolls may fetch again.
			setPageable(data.isHasMore());

			// On an empty page the supplier stays the same, the listener is not called, and
			// loading is not reset here.
			if (!list.isEmpty()) {
				// Example: for a page [a, b, c], the next fetch uses nextSupplierFunction(c).
				supplier = nextSupplierFunction.invoke(list.get(list.size() - 1));

				io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> {
					// post runs the delivery as a later message of the view's own queue, after
					// work already waiting on the main thread.
					post(() -> {
						// With transcript mode off, adding rows above the visible ones does not
						// force the list to scroll to the bottom.
						setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
						onLoadDataListener.invoke(list);
						// A second post turns the transcript mode back on and clears loading only
						// after the list has handled the new rows.
						post(() -> {
							setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
							loading = false;
						});
					});
				});
			}
		}

		@Override
		public Unit invoke(Page<D> data) {
			accept(data);
			return Unit.INSTANCE;
		}
	}
}
