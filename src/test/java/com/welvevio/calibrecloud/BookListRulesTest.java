/*
 * Robolectric tests that check the order of the book list and its fast-scroll sections, driven
 * through the main screen's options menu and search view and through a standalone adapter. Every
 * sort or filter step goes through changed, which holds the adapter's current section array and
 * waits until another array object comes back, so the checks only run once the new result is in
 * place. ids reads the books back by id in display order. assertSections checks the section
 * titles, where each section starts, which section each position maps back to, and how indexes
 * past the end are handled.
 */
package com.welvevio.calibrecloud;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;

import com.welvevio.calibrecloud.field.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookListRulesTest {
	/**
	 * Set by each test. The restart test replaces it, and adapter() reads through it, so after the
	 * restart the helper returns the new activity's adapter.
	 */
	private AppDriver app;

	private BookListAdapter adapter() {
		return app.main.bookListFragment.adapter;
	}

	/** Runs the action and waits until the adapter has taken a new sort or filter result. */
	private static void changed(BookListAdapter adapter, Runnable action) {
		// The wait below compares object identity, not contents, so it ends as soon as getSections
		// returns a different array, even one with the same titles.
		Object[] before = adapter.getSections();
		action.run();
		AppDriver.waitFor(() -> adapter.getSections() != before);
	}

	/**
	 * Sends the item through the options-panel path inside changed, so it suits only items that
	 * produce a new sort result. The grid-view step in the restart test calls onMenuItemSelected
	 * directly and does not wait on the sections.
	 */
	private void choose(int menuItem) {
		changed(adapter(), () -> app.main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				shadowOf(app.main).getOptionsMenu().findItem(menuItem)));
	}

	/**
	 * Collects getBookId of each item from 0 to getCount()-1, casting every item to Book.
	 */
	private static List<Integer> ids(BookListAdapter adapter) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Book) adapter.getItem(i)).getBookId());
		}
		return ids;
	}

	/**
	 * positions[s] is the first list position of section s. Every position from there up to the
	 * next section's start, or up to getCount for the last section, must map back to s. Example:
	 * titles A,C,D,M,T with starts 0,1,2,4,5 require positions 2 and 3, the two Doyle books, to
	 * both report section 2.
	 */
	private static void assertSections(BookListAdapter adapter, String[] titles, Integer... positions) {
		assertArrayEquals(titles, adapter.getSections());
		for (int s = 0; s < positions.length; s++) {
			assertEquals((int) positions[s], adapter.getPositionForSection(s));
			int end = s + 1 < positions.length ? positions[s + 1] : adapter.getCount();
			for (int p = positions[s]; p < end; p++) {
				assertEquals("position " + p, s, adapter.getSectionForPosition(p));
			}
		}
		int last = positions.length - 1;
		// Indexes out of range are clamped and do not throw. A section index three past the last
		// returns the last section's start, and a position five past the end returns the last
		// section.
		assertEquals((int) positions[last], adapter.getPositionForSection(last + 3));
		assertEquals(last, adapter.getSectionForPosition(adapter.getCount() + 5));
	}

	@Test
	public void eachSortOrderFromTheMenuOrdersTheBooksAndTheirSections() {
		app = AppDriver.openSample();
		BookListAdapter adapter = adapter();
		// Title order on opening. There are five sections for six books because ids 3 and 2 share
		// S, so positions 4 and 5 must both map to section 4.
		assertEquals(Arrays.asList(4, 5, 6, 1, 3, 2), ids(adapter));
		assertSections(adapter, new String[] {"A", "G", "M", "P", "S"}, 0, 1, 2, 3, 4);

		choose(R.id.menu_sort_author);
		List<String> authors = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			authors.add(((Book) adapter.getItem(i)).getAuthorSort());
		}
		assertEquals(Arrays.asList("Austen, Jane", "Carroll, Lewis", "Doyle, Arthur Conan", "Doyle, Arthur Conan",
				"Melville, Herman", "Twain, Mark & Warner, Charles Dudley"), authors);
		// Both Doyle books fall under D, so the next section, M, starts at position 4.
		assertSections(adapter, new String[] {"A", "C", "D", "M", "T"}, 0, 1, 2, 4, 5);

		choose(R.id.menu_sort_recent);
		assertEquals(Arrays.asList(6, 5, 3, 2, 1, 4), ids(adapter));
		// Recent order uses two-digit year sections, newest first: five books fall under '13, and
		// id 4 alone fills '12 from position 5.
		assertSections(adapter, new String[] {"'13", "'12"}, 0, 5);

		choose(R.id.menu_sort_series);
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 1), ids(adapter));
		// Books in a series come first, ordered 2 then 3 within it. The books without a series
		// share one section titled with a single space, starting at position 2.
		assertSections(adapter, new String[] {"S", " "}, 0, 2);

		choose(R.id.menu_sort_title);
		// Choosing title again brings back the order the list opened with.
		assertEquals(Arrays.asList(4, 5, 6, 1, 3, 2), ids(adapter));
	}

	@Test
	public void searchMatchesTitleAndAuthorAndTagsOnlyWhenTheSettingSaysSo() {
		app = AppDriver.openSample();
		BookListAdapter adapter = adapter();
		SearchView search = (SearchView) shadowOf(app.main).getOptionsMenu().findItem(R.id.menu_search)
				.getActionView();
		search.setIconified(false);

		// Matching ignores case: "DOYLE" finds both Doyle books, and they come out in title order.
		changed(adapter, () -> search.setQuery("DOYLE", false));
		assertEquals(Arrays.asList(3, 2), ids(adapter));
		// Submitting the query (true) filters the same way typing does.
		changed(adapter, () -> search.setQuery("scarlet", true));
		assertEquals(Arrays.asList(2), ids(adapter));
		// With tags left out of search, "fantasy" matches no title or author, and the list becomes
		// empty.
		changed(adapter, () -> search.setQuery("fantasy", false));
		assertEquals(Arrays.asList(), ids(adapter));

		// apply() writes the preference; the next query must read the new value and match tags as
		// well.
		PreferenceManager.getDefaultSharedPreferences(app.main).edit().putBoolean("SearchIncludesTags", true).apply();
		changed(adapter, () -> search.setQuery("Fantasy", false));
		assertEquals(Arrays.asList(4), ids(adapter));
		changed(adapter, () -> search.setQuery("twain", false));
		// "twain" finds id 5 through its co-author, so author matching still works with tags
		// switched on.
		assertEquals(Arrays.asList(5), ids(adapter));

		// Clearing the query and closing the search view each yield a new result, because changed
		// waits on both. After both, the full title order is back.
		changed(adapter, () -> search.setQuery("", false));
		changed(adapter, () -> search.setIconified(true));
		assertEquals(Arrays.asList(4, 5, 6, 1, 3, 2), ids(adapter));
	}

	@Test
	public void viewTypeAndSortOrderAreKeptAcrossARestart() {
		app = AppDriver.openSample();
		// Both views live in the same fragment; only one of them is VISIBLE at a time.
		View list = app.main.bookListFragment.getView().findViewById(R.id.book_list_view);
		View grid = app.main.bookListFragment.getView().findViewById(R.id.book_grid_view);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		choose(R.id.menu_sort_series);
		app.main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				shadowOf(app.main).getOptionsMenu().findItem(R.id.menu_view_grid));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Runs the activity to its end; the new AppDriver then opens a fresh main activity, which
		// must read the view type and sort order from what was kept.
		app.controller.pause().stop().destroy();

		app = new AppDriver();
		app.waitForBooks(6);
		View view = app.main.bookListFragment.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.book_grid_view).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.book_list_view).getVisibility());
		// The series order chosen before the restart is still in effect.
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 1), ids(adapter()));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void theTabletPaddingUnderTheListTakesNoTaps() {
		app = AppDriver.openSample();
		ListView list = app.main.findViewById(R.id.book_list_view);
		assertEquals(7, list.getCount());
		assertFalse(list.getAdapter().isEnabled(6));
	}

	/**
	 * Builds a Book whose added date is 15 June, 12:00 UTC, of the given year (Date counts years
	 * from 1900 and months from 0, so 5 is June), or null when year is null. The title doubles as
	 * the sort title, and the author and path come from the id.
	 */
	private static Book book(int id, String title, Integer year, String series, int index) {
		Date added = year == null ? null : new Date(Date.UTC(year - 1900, 5, 15, 12, 0, 0));
		return new Book(id, title, title, added, "Author " + id, "p" + id, false, series, index, null);
	}

	@Test
	public void recentPutsUndatedBooksLastAndSeriesSortsByKeyIndexThenTitle() {
		// A bare adapter with no activity. The sort order is set before setBooks, so the first
		// result it publishes is already in series order.
		BookListAdapter adapter = new BookListAdapter(RuntimeEnvironment.getApplication());
		adapter.setSortOrder(SortOrder.Series);
		ArrayList<Book> books = new ArrayList<>(Arrays.asList(
				book(1, "Zebra", 2020, "A Zeta Saga", 2),
				book(2, "Apple", null, "The Beta Tales", 10),
				book(3, "Mango", 2019, "A Zeta Saga", 2),
				book(4, "Kiwi", null, "The Beta Tales", 9),
				book(5, "Banana", 2021, null, 0)));
		changed(adapter, () -> adapter.setBooks(books));
		// Series sort skips a leading article: "The Beta Tales" files under B and "A Zeta Saga"
		// under Z. Within Beta, index 9 (id 4) comes before 10 (id 2), so the comparison is
		// numeric. Within Zeta both have index 2, so the titles decide: Mango (3) before Zebra
		// (1). Id 5 has no series and ends up in the blank section.
		assertEquals(Arrays.asList(4, 2, 3, 1, 5), ids(adapter));
		assertSections(adapter, new String[] {"B", "Z", " "}, 0, 2, 4);

		changed(adapter, () -> adapter.setSortOrder(SortOrder.MostRecentlyAdded));
		// Only the first three are fixed, by year 2021, 2020, 2019. The undated books 2 and 4
		// follow them in the blank section at position 3, in an order the test leaves open.
		assertEquals(Arrays.asList(5, 1, 3), ids(adapter).subList(0, 3));
		assertSections(adapter, new String[] {"'21", "'20", "'19", " "}, 0, 1, 2, 3);
	}
}
