package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.adapters.CycleGroupListAdapter;
import com.torbetia.alexandrov.library.adapters.GroupListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Books grouped by cycle in an expandable list.
 */
public class CycleGroupListFragment extends GroupListFragment {
	/**
	 * Passes the tab type whose sort direction GroupListFragment reads from the activity.
	 */
	public CycleGroupListFragment() {
		super(FragmentType.Cycle);
	}

	/**
	 * Called once per instance from GroupListFragment.onCreate, before any view exists.
	 */
	@Override
	protected GroupListAdapter createAdapter() {
		return new CycleGroupListAdapter(this, getListFragmentActivity());
	}

	/**
	 * Books in a cycle group show their number in the cycle.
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
	public static CycleGroupListFragment newInstance(int number) {
		CycleGroupListFragment fragment = new CycleGroupListFragment();
		fragment.setArguments(ListFragment.putArgument(number));
		return fragment;
	}
}
