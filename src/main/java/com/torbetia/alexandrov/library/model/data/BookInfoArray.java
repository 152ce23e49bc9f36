/*
 * Keeps a list of BookInfo records with in-place sorting by several keys and a count of distinct
 * cycles. Each sort reorders this list itself through Collections.sort, reusing BookInfo
 * comparators or reversing them for descending order.
 */
package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class BookInfoArray extends ArrayList<BookInfo> {

	public BookInfoArray() {
		super();
	}

	/**
	 * Fills the list with getCopy results, so edits to the copies leave the source records alone;
	 * a null source gives an empty list.
	 */
	public BookInfoArray(BookInfoArray aSrc) {
		super();
		if (aSrc!=null) for (BookInfo i : aSrc) add(i.getCopy());
	}

	/**
	 * Holds the same BookInfo objects as the given collection, not copies.
	 */
	public BookInfoArray(Collection<BookInfo> aSrc) {
		super(aSrc);
	}

	/**
	 * Date order here means the index field.
	 */
	public void sortByDate(boolean aAscending) {
		if (aAscending) Collections.sort(this, BookInfo.comparatorByIndex);
		else Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByIndex));
	}

	public void sortByTitle(boolean aAscending) {
		if (aAscending) Collections.sort(this, BookInfo.comparatorByTitle);
		else Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByTitle));
	}

	public void sortByDownloading(boolean aAscending) {
		if (aAscending) Collections.sort(this, BookInfo.comparatorByDownloaded);
		else Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByDownloaded));
	}

	public void sortByOpening(final boolean aAscending) {
		if (aAscending)	Collections.sort(this, BookInfo.comparatorByOpened);
		else Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByOpened));
	}

	/**
	 * Only the cycle name follows aAscending; within one cycle books stay in ascending cycleNumber
	 * order.
	 */
	public void sortByCycle(final boolean aAscending) {
		Collections.sort(this, new Comparator<BookInfo>() {
			@Override
			public int compare(BookInfo lhs, BookInfo rhs) {
				int t_cycleRes = aAscending?lhs.cycle.compareTo(rhs.cycle):rhs.cycle.compareTo(lhs.cycle);
				if (t_cycleRes==0) return (int)(lhs.cycleNumber - rhs.cycleNumber);
				else return t_cycleRes;
			}
		});
	}

	/**
	 * Null series sort before the others when ascending and after them when descending.
	 */
	public void sortBySeries(final boolean aAscending) {
		Collections.sort(this, new Comparator<BookInfo>() {
			@Override
			public int compare(BookInfo lhs, BookInfo rhs) {
				if (aAscending) {
					if (lhs.series == null) return (rhs.series == null) ? 0 : -1;
					else return (rhs.series == null) ? 1 : (lhs.series.compareTo(rhs.series));
				}
				else {
					if (lhs.series == null) return (rhs.series == null) ? 0 : 1;
					else return (rhs.series == null) ? -1 : (rhs.series.compareTo(lhs.series));
				}
			}
		});
	}

	/**
	 * Counts distinct cycle strings, with "" counting as one; e.g. cycles "A", "", "A" give 2.
	 * indexOf makes this quadratic in list size.
	 */
	public int getCycleNumber() {

		ArrayList<String> t_cycles = new ArrayList<>();
		for (BookInfo t_book:this) {
			if (t_cycles.indexOf(t_book.cycle)<0) t_cycles.add(t_book.cycle);
		}

		return t_cycles.size();
	}
}
