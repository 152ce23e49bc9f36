package com.torbetia.alexandrov.library.fragments.book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.SeriesGroupListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.GroupTitleViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

/**
 * Books grouped by series in an expandable list.
 */
public class SeriesGroupListFragment extends ListFragment {
	SeriesGroupListAdapter	m_adapter;

	public SeriesGroupListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_adapter = new SeriesGroupListAdapter(this, getListFragmentActivity());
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
		elvList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, int top, final int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The rows are split anew for a new width, after the layout pass
				if (right - left != oldRight - oldLeft) {
					v.post(new Runnable() {
						@Override
						public void run() {
							int rowWidth = right - left - v.getPaddingLeft() - v.getPaddingRight();
							m_adapter.setBookRowParams(rowWidth, calculateBooksInRow(rowWidth));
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
		m_adapter.sort(getListFragmentActivity().isSortAsc(FragmentType.Series));
	}

	@Override
	public void refreshBook(BookInfo info) {
		m_adapter.refreshBook(info);
	}

	@Override
	protected void setBooks(BookInfoArray bookList) {
		m_adapter.setBooks(bookList);
	}

	/**
	 * Books in a series group show their number in the series.
	 */
	@Override
	public BookViewFlags fillViewFlags(BookInfo info, BookViewFlags flags) {
		flags.set(BookViewFlags.F.ShowCycleNumber);
		return flags;
	}

	public static SeriesGroupListFragment newInstance(int number) {
		SeriesGroupListFragment fragment = new SeriesGroupListFragment();
		fragment.setArguments(ListFragment.putArgument(number));
		return fragment;
	}
}
