/*
 * Orders books by whichever sort order the adapter holds at the moment of each comparison, so one
 * comparator keeps up with later changes. Series sorting falls back to the series index, then to
 * the title sort key.
 */
package com.welvevio.calibrecloud;

import com.welvevio.calibrecloud.field.Book;

import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;

final class BookComparator implements Comparator<Book> {

	private BookListAdapter adapter;
	private NullComparator titleComparator;
	private NullComparator dateComparator;
	
	private NullComparator seriesComparator;
	
	public BookComparator(BookListAdapter adapter) {

		this.adapter = adapter;

		Comparator caseInsensitiveComparator = new CaseInsensitiveComparator();
		
		// Null series keys sort after every series, while null title or author sort keys sort
		// first.
		seriesComparator = new NullComparator(caseInsensitiveComparator, true);
		titleComparator = new NullComparator(caseInsensitiveComparator, false);
		dateComparator = new NullComparator(false);
	}

	@Override
	public int compare(Book lhs, Book rhs) {

		int diff = 0;
		
		if (adapter.sortOrder == SortOrder.Title) {
			diff = titleComparator.compare(lhs.getSort(), rhs.getSort());
		} else if (adapter.sortOrder == SortOrder.Author) {
			diff = titleComparator.compare(lhs.getAuthorSort(), rhs.getAuthorSort());
		} else if (adapter.sortOrder == SortOrder.MostRecentlyAdded) {
			// Negating puts the newest first; null timestamps rank low before negation, so they
			// end up last.
			diff = dateComparator.compare(lhs.getTimestamp(), rhs.getTimestamp()) * -1;
		} else if (adapter.sortOrder == SortOrder.Series) {
			diff = seriesComparator.compare(lhs.getSeriesKey(), rhs.getSeriesKey());
			if (diff == 0) {
				// Within one series, the lower index comes first.
				diff = lhs.getSeriesIndex() - rhs.getSeriesIndex();
				if (diff == 0) {
					diff = titleComparator.compare(lhs.getSort(), rhs.getSort());
				}
			}
		}

		return diff;
	}
}
