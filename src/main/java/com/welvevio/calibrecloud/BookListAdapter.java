/*
 * Feeds book rows to the list and grid views and answers fast-scroll section queries. setBooks,
 * setFilter and setSortOrder each start a SortAndFilterTask on the full book list. When that task
 * finishes, it swaps in filteredBooks, sectionTitles and sectionPositions together and notifies
 * observers, so the three always describe the same result. The sort order is saved in default
 * preferences under "SortOrder" and restored by the constructor. setLibrary must run before
 * getView, which uses the path cache and display options it creates.
 */
package com.welvevio.calibrecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.a.Utils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.field.Book;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class BookListAdapter extends BaseAdapter implements
		SectionIndexer {

	/**
	 * Full, unfiltered list: a copy of what setBooks receives, and the list each new task starts
	 * from.
	 */
	private ArrayList<Book> books = null;
	/**
	 * Rows actually shown, written only when a task completes; null until then, which getCount
	 * reports as zero rows.
	 */
	ArrayList<Book> filteredBooks = null;

	/**
	 * Parallel arrays: sectionPositions[i] is the first row of the section titled
	 * sectionTitles[i], in ascending order.
	 */
	String[] sectionTitles = null;
	Integer[] sectionPositions = null;
	String filter = null;

	SortOrder sortOrder = SortOrder.Title;

	Context context;
	/**
	 * Two-digit year that SectionIndex uses for headings under the most-recently-added order.
	 */
	SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, yyyy");
	private LayoutInflater inflater;
	private ViewType viewType = ViewType.CARD;
	private BookPathCache pathCache;

	public BookListAdapter(Context context) {
		this.context = context;

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.imageLoader = ImageLoader.getInstance();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored value is an enum ordinal, so reordering SortOrder changes what saved
		// preferences mean.
		int ordinal = prefs.getInt("SortOrder", SortOrder.Title.ordinal());
		sortOrder = SortOrder.getValues()[ordinal];

	}

	/**
	 * <p>
	 * Performs a binary search to find the section position
	 * that the list item at the given location is in
	 * </p>
	 */
	private int findSectionIndex(int desiredPosition, int startIndex,
			int endIndex) {

		// Searches the half-open range from startIndex to endIndex. With positions {0, 5, 12} and
		// position 7, size is 3, the pivot is 1 with value 5, and 7 is below the next start of 12,
		// so section 1 is returned.
		int size = endIndex - startIndex;
		int pivotIndex = (size >> 1) + startIndex;
		int pivotValue = sectionPositions[pivotIndex];

		// a match
		if (desiredPosition >= pivotValue
				&& ((pivotIndex + 1) >= sectionPositions.length || desiredPosition < sectionPositions[pivotIndex + 1])) {
			return pivotIndex;
		}

		if (desiredPosition > pivotValue) {
			// search higher part
			return findSectionIndex(desiredPosition, pivotIndex, endIndex);

		} else {
			// search lower part
			return findSectionIndex(desiredPosition, startIndex, pivotIndex);
		}
	}

	/**
	 * Null or empty text yields a single space, so such books group under a blank heading.
	 */
	static String firstLetter(String text) {
		return (text == null || text.length() == 0) ? " " : text.substring(0, 1).toUpperCase();
	}
	/**
	 * @param viewType the viewType to set
	 */
	public void setViewType(ViewType viewType) {		
		this.viewType = viewType;
		// Invalidating drops the existing rows so each is rebuilt from the layout for the new
		// type.
		notifyDataSetInvalidated();
	}

	public void setLibrary(CloudServiceManager library) {
		// The cache goes to the image loader's downloader as its extra; getView records each cover
		// URL's title in it.
		this.pathCache = new BookPathCache(library);

		this.displayOptions = new DisplayImageOptions.Builder()
				.extraForDownloader(pathCache).cacheInMemory(true).cacheOnDisk(true).build();

	}

	public void setSortOrder(SortOrder order) {
		this.sortOrder = order;

		// The task re-sorts and re-indexes the current list off the UI thread; the choice is saved
		// right away, before sorting finishes.
		new SortAndFilterTask(this).execute(books);

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(
				this.context).edit();

		ed.putInt("SortOrder", sortOrder.ordinal());

		ed.apply();
	}

	public void setFilter(String filter) {
		this.filter = filter;
		// A null filter shows every book.
		new SortAndFilterTask(this).execute(books);
	}

	/**
	 * @param books
	 *            the books to set
	 */
	public void setBooks(ArrayList<Book> books) {

		// Holds the adapter's lock, the same one the task takes when it installs its result.
		synchronized (this) {
			// Copy the list, since the caller keeps adding to it while the
			// task runs
			this.books = (ArrayList<Book>) books.clone();

			new SortAndFilterTask(this).execute(this.books);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return filteredBooks == null ? 0 : filteredBooks.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return filteredBooks.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return filteredBooks.get(position).getBookId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section) {

		// Section numbers past the end map to the first row of the last section.
		if (section >= sectionTitles.length) {
			return sectionPositions[sectionTitles.length - 1];
		}

		return sectionPositions[section];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {

		return findSectionIndex(position, 0, sectionPositions.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		
		if (convertView != null) {
			// The tag holds the ViewType ordinal set below; a recycled row is reused only if it
			// was built for the current type.
			ViewType type = ViewType.getValues()[(Integer) convertView.getTag()];
			if (type == this.viewType) {
				v = convertView;
			}
		}

		if (v == null) {
			switch (viewType) {
			case CARD:
				v = inflater.inflate(R.layout.book_list_item_card, parent,
						false);
				break;
			case GRID:
				v = inflater.inflate(R.layout.book_list_item_grid, parent,
						false);
				break;
			case COMPACT_GRID:
				v = inflater.inflate(R.layout.book_list_item_compact_grid, parent,
						false);
				break;
			case LIST:
				v = inflater.inflate(R.layout.book_list_item_list, parent,
						false);
				break;
			}

			v.setTag(this.viewType.ordinal());
		}
		
		Book book = filteredBooks.get(position);

		ImageView imageView = (ImageView) v.findViewById(R.id.book_image);
		TextView titleView = (TextView) v.findViewById(R.id.book_title);
		TextView authorView = (TextView) v.findViewById(R.id.book_author);

		TextView seriesView = (TextView) v.findViewById(R.id.book_series);
		TextView extraView = (TextView) v.findViewById(R.id.extra_label);

		// Layouts differ in which labels they contain, so each label is optional; every layout is
		// expected to have the image view.
		if (titleView != null) {
			titleView.setText(book.getTitle());
		}

		if (authorView != null) {
			authorView.setText(book.joinAuthors());
		}

		// Clearing first keeps a recycled row from showing the previous book's cover while the new
		// one loads.
		imageView.setImageDrawable(null);
		pathCache.putTitle(book.getCoverUrl(), book.getTitle());
		imageLoader.displayImage(book.getCoverUrl(), imageView, displayOptions);

		if (extraView != null) {
			// The "added on" label appears only under the most-recently-added order and only when
			// the book has a timestamp.
			if (sortOrder == SortOrder.MostRecentlyAdded
					&& book.getTimestamp() != null) {
				extraView.setVisibility(View.VISIBLE);
				extraView.setText(context.getString(R.string.added_on) + " "
						+ dateFormat.format(book.getTimestamp()));
			} else {
				extraView.setVisibility(View.GONE);
			}
		}

		if (seriesView != null) {
			Utils.setSeriesLabel(book, seriesView);		
		}

		return v;
	}

}
