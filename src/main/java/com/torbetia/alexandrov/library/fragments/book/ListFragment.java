/*
 * Base for the book list tabs. It holds the full list in m_array, filters it with
 * BookInfoSearchTask while the activity reports an active search, and hands the result to the
 * subclass's setBooks followed by sort. The host activity must implement IListFragmentActivity,
 * and onAttach throws otherwise. onActivityCreated runs the first search, setBookList replaces the
 * data and searches again, and onDestroy cancels any running task. createFragment picks the
 * concrete subclass for each FragmentType.
 */
package com.torbetia.alexandrov.library.fragments.book;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.callback.LastOpenedBookCallback;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

public abstract class ListFragment extends BaseFragment implements BookInfoSearchTask.IBookInfoSearchListener {
	public static enum FragmentType {
		Book, Author, Cycle, Series, Genre
	}

	static protected final String	ARG_FRAGMENT_NUMBER	= "number";

	/**
	 * Master list, never reassigned. setBookList copies into it, and each search starts from it.
	 */
	protected BookInfoArray			m_array				= new BookInfoArray();
	protected BookInfoSearchTask	m_searchTask		= null;
	protected int					m_number;

	public ListFragment() {
		super();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (!(activity instanceof IListFragmentActivity)) {
			throw new ClassCastException(activity.toString() + " must implement IListFragmentActivity");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the Bundle built by putArgument; a fragment created without arguments throws
		// here.
		m_number = getArguments().getInt(ARG_FRAGMENT_NUMBER);
	}

	@Override
	public void onDestroy() {
		if (m_searchTask != null) {
			// Cancels with interruption on destroy, unlike search(), which lets a superseded task
			// finish its current work.
			m_searchTask.cancel(true);
			m_searchTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		search();
	}

	public int getNumber() {
		return m_number;
	}

	public void setBookList(BookInfoArray bookList) {
		m_array.clear();
		m_array.addAll(bookList);
		search();
	}

	public void search() {
		if (null != m_searchTask) {
			m_searchTask.cancel(false);
		}
		IListFragmentActivity activity = getListFragmentActivity();
		// With no activity, nothing is shown until a later search() call.
		if (null != activity) {
			BookInfoSearchTask.SearchType searchType = activity.getSearchType();
			String searchText = activity.getSearchText();
			// Filtering needs both a search type other than no and non-empty text; otherwise the
			// whole list is shown and sorted at once.
			if (searchType != BookInfoSearchTask.SearchType.no && !searchText.isEmpty()) {
				m_searchTask = new BookInfoSearchTask(searchText, searchType, this);
				// Results arrive in onBookInfoSearchEnd, which sets and sorts them just like the
				// unfiltered branch.
				m_searchTask.execute(new BookInfoArray[] { m_array });
			} else {
				setBooks(m_array);
				sort();
			}
		}
	}

	@Override
	public void onBookInfoSearchEnd(BookInfoArray bookList) {
		// Cleared first, so a later search() does not try to cancel a task that has already
		// finished.
		m_searchTask = null;
		setBooks(bookList);
		sort();
	}

	public interface IListFragmentActivity extends BaseFragment.IFragmentListener {
		SortType getSortType();

		boolean isSortAsc(FragmentType type);

		BookInfoSearchTask.SearchType getSearchType();

		String getSearchText();

		BookViewFlags fillViewFlags(ListFragment fragment, BookInfo info, BookViewFlags flags);

		void onBookSelected(BookInfo info);

		void onBookMenuOpen(View v, BookInfo info);
	}

	public IListFragmentActivity getListFragmentActivity() {
		return (IListFragmentActivity) m_listener;
	}

	abstract public void sort();

	abstract public void refreshBook(BookInfo info);

	abstract protected void setBooks(BookInfoArray bookList);

	/**
	 * Floor-divides the width by one item plus its divider, with a minimum of 2. Example: width
	 * 1000 with 300 per item gives 3; width 500 gives 1, raised to 2.
	 */
	protected int calculateBooksInRow(int listWidth) {
		int bookImageAndMarginWidth = getResources().getDimensionPixelSize(R.dimen.itemBookWidth)
				+ getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRow);
		int result = listWidth / bookImageAndMarginWidth;
		return result >= 2 ? result : 2;
	}

	protected static Bundle putArgument(int number) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_NUMBER, number);
		return args;
	}

	public static ListFragment createFragment(ListFragment.FragmentType type, int number, LastOpenedBookCallback callback) {
		switch (type) {
		case Author:
			return AuthorGroupListFragment.newInstance(number);
		case Cycle:
			return CycleGroupListFragment.newInstance(number);
		// Unknown types fall through to the Book case. Only BookListFragment receives the
		// last-opened callback.
		default:
		case Book:
			return BookListFragment.newInstance(number, callback);
		case Genre:
			return GenreGroupListFragment.newInstance(number);
		case Series:
			return SeriesGroupListFragment.newInstance(number);
		}
	}

	/**
	 * Default hook that returns the flags unchanged; subclasses may adjust them.
	 */
	public BookViewFlags fillViewFlags(BookInfo info, BookViewFlags flags) {
		return flags;
	}
}
