/*
 * Shows the book list in a vertical RecyclerView backed by BookRowListAdapter, and fades a "last
 * opened" button in while the list rests at its top and out once it scrolls away. onResume makes
 * the button visible only when the last read book exists and is downloaded. From then on, scroll
 * events drive showingButton, whose animation callbacks swap the button's click listener and keep
 * button_show in step with it. Sorting, single-book refreshes and book delivery come from
 * ListFragment and are passed to the adapter. After books are set, a native ad is requested when
 * the adapter expects one and the activity is a NativeAdListener.
 */
package com.torbetia.alexandrov.library.fragments.book;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbetia.alexandrov.ad.NativeAdListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryChannelAdManager;
import com.torbetia.alexandrov.library.adapters.BookRowListAdapter;
import com.torbetia.alexandrov.library.callback.LastOpenedBookCallback;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.Utils;
import com.torbetia.alexandrov.library.views.LastOpenedButton;

public class BookListFragment extends ListFragment {
	/**
	 * Created in onCreate, so it already exists when onCreateView attaches it to the RecyclerView.
	 */
	BookRowListAdapter					m_adapter;
	protected RecyclerView				rvList					= null;
	// -300 means the top offset of the first item has not been recorded yet
	private int 						start 					= -300;
	/**
	 * True while the button's click listener opens the last book. The animation callbacks check it
	 * so the listener is swapped only when the shown state actually changes.
	 */
	private boolean						button_show				= false;
	private LastOpenedButton			lastOpenedButton;
	/**
	 * Set only by newInstance. It may be null, in which case taps on the button do nothing.
	 */
	private LastOpenedBookCallback		lastOpenedBookCallback;

	public BookListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_adapter = new BookRowListAdapter(this, getListFragmentActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_list, container, false);
		lastOpenedButton = (LastOpenedButton) result.findViewById(R.id.last_opened_button);
		rvList = (RecyclerView) result.findViewById(R.id.rv_list);
		final LinearLayoutManager layoutManager =  new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setReverseLayout(false);
		rvList.setLayoutManager(layoutManager);
		rvList.setAdapter(m_adapter);
		rvList.addOnScrollListener(new RecyclerView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
											 int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Gives -1 when no item is fully visible; findViewByPosition then returns null and
				// the NullPointerException below is caught.
				int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
				try {
					// The first scroll event records the top offset of whichever item is then
					// first fully visible, and later events compare against it. Example: if the
					// first event records 0, the button shows only while item 0 is fully visible
					// with its top at 0.
					if (start == -300){
						start = layoutManager.findViewByPosition(firstVisiblePosition).getTop();
					}
					// Every scroll event starts a fresh 500 ms fade in one direction or the other,
					// so a fling keeps restarting the hide animation.
					if (layoutManager.findViewByPosition(firstVisiblePosition).getTop() == start && firstVisiblePosition == 0){
						showingButton(true);
					} else {
						showingButton(false);
					}
				} catch (NullPointerException ex){

				}
			}
		});
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		BookInfo last_opened_book = Utils.getLastReadBook();
		// Otherwise the button's visibility and listener are left as they were.
		if (last_opened_book != null && BookUtils.isBookDownloaded(last_opened_book)) {
			lastOpenedButton.setVisibility(View.VISIBLE);
			lastOpenedButton.setInfo(last_opened_book);
			// Marking it shown now means a later fade-in does not reinstall the listener, and the
			// next fade-out swaps in the inert one.
			button_show = true;
			setListener(true);
		} else Log.d(getClass().getName(), "BOOK NOT FOUND");
	}

	/**
	 * True installs a listener that opens the last book through the callback. False installs an
	 * empty listener, so a button faded to alpha 0 (still VISIBLE) swallows taps without acting.
	 */
	private void setListener(final boolean open){
		if (open){
			lastOpenedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lastOpenedBookCallback != null) lastOpenedBookCallback.openLastBook();
				}
			});
		} else {
			lastOpenedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
		}
	}

	private void showingButton(final boolean open){
		if (open){
			// The opening listener is restored only when the fade-in ends, and only if a fade-out
			// had cleared it, so taps during the fade stay inert.
			lastOpenedButton.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!button_show){
						button_show = true;
						setListener(open);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			}).start();
		} else {
			// The inert listener is installed as soon as the fade-out starts, so the half-faded
			// button no longer opens the book.
			lastOpenedButton.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (button_show) {
						setListener(open);
						button_show = false;
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}
			}).start();
		}
	}

	@Override
	public void sort() {
		// Direction is read for FragmentType.Book, while the sort key is the activity's shared
		// sort type. A sort type with no case here leaves the order as it is.
		IListFragmentActivity activity = getListFragmentActivity();
		boolean asc = activity.isSortAsc(ListFragment.FragmentType.Book);
		switch (activity.getSortType()) {
		case Date:
			m_adapter.sortByDate(asc);
			break;
		case Title:
			m_adapter.sortByTitle(asc);
			break;
		case Downloading:
			m_adapter.sortByDownloading(asc);
			break;
		case Opening:
			m_adapter.sortByOpening(asc);
			break;
		}
	}

	@Override
	public void refreshBook(BookInfo info) {
		m_adapter.refreshBook(info);
		IListFragmentActivity activity = getListFragmentActivity();
		// After a single book changes, only the Downloading and Opening orders are re-sorted;
		// other sort types keep their current order.
		switch (activity.getSortType()) {
		case Downloading:
		case Opening:
			sort();
			break;
		default:
			break;
		}
	}

	@Override
	protected void setBooks(BookInfoArray bookList) {
		m_adapter.setBooks(bookList);
		// An ad is requested only when the adapter has a slot for one, the activity can receive it
		// and the ad manager is active.
		if (isNativeAdExpected() && getListFragmentActivity() instanceof NativeAdListener &&
				LibraryApplication.getChannelAdManager().isActive()) {
			LibraryApplication.getChannelAdManager().showNow(LibraryChannelAdManager.CHANNEL_NATIVE);
		}
	}

	public boolean isNativeAdExpected() {
		return m_adapter.isNativeAdExpected();
	}

	public void showNativeAd( Object ad) {
		m_adapter.setAd(ad);
	}

	public void hideNativeAd( Object ad) {
		m_adapter.removeAd(ad);
	}

	/**
	 * The callback is kept in a field on the new instance, not in the arguments Bundle.
	 */
	public static BookListFragment newInstance(int number, LastOpenedBookCallback callback) {
		Bundle args = ListFragment.putArgument(number);
		BookListFragment fragment = new BookListFragment();
		fragment.lastOpenedBookCallback = callback;
		fragment.setArguments(args);
		return fragment;
	}

}
