package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.adapters.SeriesGroupListAdapter;
import com.torbetia.alexandrov.library.adapters.GroupListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Books grouped by series in an expandable list.
 */
public class SeriesGroupListFragment extends GroupListFragment {
	public SeriesGroupListFragment() {
		super(FragmentType.Series);
	}

	/**
	 * Called once per instance from GroupListFragment.onCreate; the adapter lives as long as the
	 * fragment.
	 */
	@Override
	protected GroupListAdapter createAdapter() {
		return new SeriesGroupListAdapter(this, getListFragmentActivity());
	}

	/**
	 * Books in a series group show their number in the series.
	 */
	@Override
	public BookViewFlags fillViewFlags(BookInfo info, BookViewFlags flags) {
		flags.set(BookViewFlags.F.ShowCycleNumber);
		return flags;
	}

	/**
	 * The number is kept in the fragment arguments, which the framework restores when it recreates
	 * the fragment.
	 */
	public static SeriesGroupListFragment newInstance(int number) {
		SeriesGroupListFragment fragment = new SeriesGroupListFragment();
		fragment.setArguments(ListFragment.putArgument(number));
		return fragment;
	}
}
