package com.torbetia.alexandrov.library.fragments.book;

import com.torbetia.alexandrov.library.adapters.AuthorGroupListAdapter;
import com.torbetia.alexandrov.library.adapters.GroupListAdapter;

/**
 * Books grouped by author in an expandable list.
 */
public class AuthorGroupListFragment extends GroupListFragment {
	/**
	 * A public no-argument constructor lets the system recreate the fragment.
	 */
	public AuthorGroupListFragment() {
		super(FragmentType.Author);
	}

	@Override
	protected GroupListAdapter createAdapter() {
		return new AuthorGroupListAdapter(this, getListFragmentActivity());
	}

	public static AuthorGroupListFragment newInstance(int number) {
		AuthorGroupListFragment fragment = new AuthorGroupListFragment();
		// The number goes into the arguments so it survives the fragment being recreated.
		fragment.setArguments(ListFragment.putArgument(number));
		return fragment;
	}
}
