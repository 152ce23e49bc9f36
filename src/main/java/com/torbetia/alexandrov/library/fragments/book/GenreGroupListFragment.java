package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.adapters.GenreGroupListAdapter;
import com.torbetia.alexandrov.library.adapters.GroupListAdapter;

/**
 * Books grouped by genre in an expandable list.
 */
public class GenreGroupListFragment extends GroupListFragment {
	public GenreGroupListFragment() {
		super(FragmentType.Genre);
	}

	/**
	 * Called once per instance from GroupListFragment.onCreate, before any view exists.
	 */
	@Override
	protected GroupListAdapter createAdapter() {
		return new GenreGroupListAdapter(this, getListFragmentActivity());
	}

	/**
	 * The number is kept in the fragment arguments, which the framework restores when it recreates
	 * the fragment.
	 */
	public static GenreGroupListFragment newInstance(int number) {
		GenreGroupListFragment fragment = new GenreGroupListFragment();
		fragment.setArguments(ListFragment.putArgument(number));
		return fragment;
	}
}
