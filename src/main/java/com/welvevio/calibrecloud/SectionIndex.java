/*
 * Builds fast-scroll sections for an already sorted list: whenever a book's key differs from the
 * previous book's, a new section starts at that position. The key follows the adapter's sort
 * order. Sorted titles "apple", "Avocado" and "banana" give titles {"A", "B"} and positions {0,
 * 2}.
 */
package com.welvevio.calibrecloud;

import com.welvevio.calibrecloud.field.Book;

import java.util.ArrayList;

final class SectionIndex {
	
	private ArrayList<Book> books;
	private String[] sectionTitles;
	private Integer[] sectionPositions;
	
	public SectionIndex(BookListAdapter adapter, ArrayList<Book> source) {
		
		this.books = source;
		
		String letter = null;
		
		ArrayList<String> titleList = new ArrayList<String>();
		ArrayList<Integer> positionList = new ArrayList<Integer>();

		// A null source gives empty arrays.
		if (source != null) {
			for (int i = 0; i < source.size(); i++) {
				String sortLetter;
				Book book = source.get(i);

				if (adapter.sortOrder == SortOrder.Title) {
					sortLetter = BookListAdapter.firstLetter(book.getSort());
				} else if (adapter.sortOrder == SortOrder.Author) {
					sortLetter = BookListAdapter.firstLetter(book.getAuthorSort());
				} else if (adapter.sortOrder == SortOrder.MostRecentlyAdded) {
					// An apostrophe followed by the two-digit year; books without a timestamp get
					// a space.
					sortLetter = book.getTimestamp() != null ? ("\'" + adapter.yearFormat
							.format(book.getTimestamp()))
							: " ";
				} else if (adapter.sortOrder == SortOrder.Series) {
					sortLetter = BookListAdapter.firstLetter(book.getSeriesKey());
				} else {
					sortLetter = "";
				}

				// not a match so add to index
				if (!sortLetter.equals(letter)) {
					// Only the previous key is compared, so a key that returns after a different
					// one opens a second section with the same title.
					letter = sortLetter;

					// add a new view to index for jumping to a letter
					titleList.add(letter);
					positionList.add(i);

				}
			}
		}

		this.sectionTitles = titleList.toArray(new String[0]);
		this.sectionPositions = positionList.toArray(new Integer[0]);

	}
	
	/**
	 * @return the books
	 */
	public ArrayList<Book> getBooks() {
		return books;
	}
	/**
	 * @return the sectionTitles
	 */
	public String[] getSectionTitles() {
		return sectionTitles;
	}
	/**
	 * @return the sectionPositions
	 */
	public Integer[] getSectionPositions() {
		return sectionPositions;
	}
	
	
}
