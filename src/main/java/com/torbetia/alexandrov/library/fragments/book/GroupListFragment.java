package com.torbetia.alexandrov.library.fragments.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.GroupListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.GroupTitleViewHolder;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

/**
 * Base for the tabs that show the books grouped in an expandable list; a subclass gives the
 * adapter that forms the groups and the tab type whose sort order applies.
 */
public abstract class GroupListFragment extends ListFragment {
	/**
	 * Tab type used to read the ascending or descending setting from the activity at each sort.
	 */
	private final FragmentType	m_type;
	/**
	 * Created in onCreate, so it outlives the view and is attached again to each new list in
	 * onCreateView.
	 */
	GroupListAdapter			m_adapter;

	protected GroupListFragment(FragmentType type) {
		super();
		m_type = type;
	}

	abstract protected GroupListAdapter createAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_adapter = createAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_group_list, container, false);
		ExpandableListView elvList = (ExpandableListView) result.findViewById(R.id.elv_list);
		elvList.setAdapter(m_adapter);
		elvList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// The list itself expands or collapses the group
				((GroupTitleViewHolder) v.getTag()).onClick(v);
				return false;
			}
		});
		// Only a width change leads to new rows; a change of height alone keeps the current rows.
		elvList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, int top, final int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The rows are split anew for a new width, after the layout pass
				if (right - left != oldRight - oldLeft) {
					v.post(new Runnable() {
						@Override
						public void run() {
							// Width inside the list's padding, e.g. a 1080 px list with 24 px
							// padding on each side gives 1032.
							int rowWidth = right - left - v.getPaddingLeft() - v.getPaddingRight();
							m_adapter.setBookRowParams(rowWidth, calculateBooksInRow(rowWidth));
							// The sort runs after the new row parameters are set.
							sort();
						}
					});
				}
			}
		});
		return result;
	}

	@Override
	public void sort() {
		// The direction is read at each call, so a changed setting applies on the next sort.
		m_adapter.sort(getListFragmentActivity().isSortAsc(m_type));
	}

	@Override
	public void refreshBook(BookInfo info) {
		m_adapter.refreshBook(info);
	}

	@Override
	protected void setBooks(BookInfoArray bookList) {
		m_adapter.setBooks(bookList);
	}
}
