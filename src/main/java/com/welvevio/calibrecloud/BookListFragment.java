/*
 * Shows the library through a ListView and a GridView that share one BookListAdapter, with only
 * one of them visible according to the view type saved under "ViewAs". The library may arrive
 * before or after onCreateView: whichever runs second hands it to the adapter and calls loadBooks.
 * loadBooks runs at most one LoadBooksTask, which clears loadTask when it ends. Menu items change
 * the sort order and view type, the search view filters the adapter as the query changes, and
 * tapping a book opens BookDetailActivity with slide animations.
 */
package com.welvevio.calibrecloud;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.util.AppUtils;

public final class BookListFragment extends Fragment implements
		AdapterView.OnItemClickListener, SearchView.OnCloseListener,
		SearchView.OnQueryTextListener {

	private ListView listView;
	private GridView gridView;

	/**
	 * Package-visible because LoadBooksTask reads the active service from it.
	 */
	CloudServiceManager cloudLibrary;

	private Context context;

	BookListAdapter adapter;

	/**
	 * Non-null while a load runs; LoadBooksTask sets it back to null when it finishes.
	 */
	LoadBooksTask loadTask;

	private SearchView searchView;
	private MenuItem viewMenuItem;
	private ViewType viewType;

	/**
	 * Tags the start of the detail activity so that onActivityResult can recognise its return.
	 */
	private int requestCode = 500;

	/**
	 * Card and list modes use the list view and the two grid modes use the grid view; the unused
	 * view is set to GONE. Grid columns are 150dp wide on tablets and 100dp otherwise, and the
	 * compact grid is always 100dp with no spacing.
	 */
	private void applyViewType() {

		switch (viewType) {
		case CARD:
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setBackgroundColor(context.getResources().getColor(
					R.color.book_list_card));
			listView.setDivider(null);
			listView.setDividerHeight(0);
			break;
		case LIST:
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setBackgroundColor(context.getResources().getColor(
					R.color.book_list_list));
			// List mode draws a one-pixel gradient divider between rows; card mode has none.
			listView.setDivider(new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
							0xFFFFFFFF, 0xA8A8A8A8, 0xFFFFFFFF }));
			listView.setDividerHeight(1);
			break;
		case GRID:
			gridView.setHorizontalSpacing(AppUtils.dpToPx(10, context));
			gridView.setVerticalSpacing(AppUtils.dpToPx(10, context));
			gridView.setColumnWidth(AppUtils.dpToPx(AppUtils
					.isTablet(context) ? 150 : 100, context));
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case COMPACT_GRID:
			gridView.setHorizontalSpacing(AppUtils.dpToPx(0, context));
			gridView.setVerticalSpacing(AppUtils.dpToPx(0,context));
			gridView.setColumnWidth(AppUtils
					.dpToPx(100, context));
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * @param cloudLibrary
	 *            the cloudLibrary to set
	 */
	public void setLibrary(CloudServiceManager cloudLibrary) {
		this.cloudLibrary = cloudLibrary;
		// Without an adapter the view hasn't been created yet, and onCreateView applies the stored
		// library later.
		if (adapter != null) {
			adapter.setLibrary(cloudLibrary);
			loadBooks(false);
		}
	}

	public void loadBooks(boolean force) {
		synchronized (this) {
			// Starts a load only when none is running and the call is either forced or the adapter
			// has no rows yet. The adapter must exist, so this expects onCreateView to have run.
			if (loadTask == null && (force || adapter.getCount() == 0)) {

				loadTask = new LoadBooksTask(this);

				// The thread-pool executor lets the long load run beside the sort tasks, which use
				// execute and so share the serial default executor.
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the detail screen plays the reverse slide.
		if (requestCode == this.requestCode) {
			this.getActivity().overridePendingTransition(
					R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onClose() {

		// clear filter on close
		adapter.setFilter(null);

		// Returning false lets SearchView carry on with its default close behaviour.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.book_list, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		searchView.setOnCloseListener(this);
		searchView.setOnQueryTextListener(this);
		searchView.setIconifiedByDefault(true);

		// save so that filters can be applied
		this.searchView = searchView;

		// The compact grid item is made visible only in the pro version.
		if (CalibreCloudApplication.isProVersion()) {
			MenuItem viewCompactItem = menu.findItem(R.id.menu_view_compact_grid);
			viewCompactItem.setVisible(true);
		}
		
		viewMenuItem = menu.findItem(R.id.view_type);
		
		MenuItem viewItem = null;
		switch (this.viewType) {
		case CARD:
			viewItem = menu.findItem(R.id.menu_view_card);
			break;
		case GRID:
			viewItem = menu.findItem(R.id.menu_view_grid);
			break;
		case COMPACT_GRID:
			viewItem = menu.findItem(R.id.menu_view_compact_grid);
			break;
		case LIST:
			viewItem = menu.findItem(R.id.menu_view_list);
			break;
		}
		
		// The view-type action shows the icon of the menu item that matches the current type.
		viewMenuItem.setIcon(viewItem.getIcon());
				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.book_list_frag, container, false);

		context = container.getContext();

		listView = (ListView) v.findViewById(R.id.book_list_view);
		gridView = (GridView) v.findViewById(R.id.book_grid_view);

		adapter = new BookListAdapter(context);

		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);

		listView.setFastScrollEnabled(true);
		gridView.setFastScrollEnabled(true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The saved ordinal picks the view type, with card used when nothing is saved.
		viewType = ViewType.getValues()[prefs.getInt("ViewAs",
				ViewType.CARD.ordinal())];
		adapter.setViewType(viewType);

		applyViewType();

		setHasOptionsMenu(true);

		if (cloudLibrary != null) {
			adapter.setLibrary(cloudLibrary);
			loadBooks(false);
		}

		// Adds a 50dp footer to the list only on tablets outside the full version. It is not
		// selectable, so a tap on it never reaches onItemClick.
		if (!CalibreCloudApplication.isProVersion() && AppUtils.isTablet(context)) {
			View padding = new View(context);

			padding.setMinimumHeight(AppUtils.dpToPx(50, context));
			listView.addFooterView(padding, null, false);
		}

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Book book = (Book) adapter.getItem(position);

		Intent intent = new Intent(context, BookDetailActivity.class);

		intent.putExtra("bookId", book.getBookId());

		startActivityForResult(intent, requestCode);

		// The forward slide pairs with the reverse one in onActivityResult.
		this.getActivity().overridePendingTransition(
				R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.menu_sort_title:
			adapter.setSortOrder(SortOrder.Title);
			break;
		case R.id.menu_sort_author:
			adapter.setSortOrder(SortOrder.Author);
			break;
		case R.id.menu_sort_recent:
			adapter.setSortOrder(SortOrder.MostRecentlyAdded);
			break;
		case R.id.menu_sort_series:
			adapter.setSortOrder(SortOrder.Series);
			break;
		case R.id.menu_view_card:
		case R.id.menu_view_grid:
		case R.id.menu_view_list:
		case R.id.menu_view_compact_grid:

			viewMenuItem.setIcon(item.getIcon());

			// Card is the fallback; the other item ids narrow it to grid, compact grid or list.
			viewType = ViewType.CARD;
			if (item.getItemId() == R.id.menu_view_grid) {
				viewType = ViewType.GRID;
			} else if (item.getItemId() == R.id.menu_view_compact_grid) {
				viewType = ViewType.COMPACT_GRID;
			} else if (item.getItemId() == R.id.menu_view_list) {
				viewType = ViewType.LIST;
			}

			SharedPreferences.Editor ed = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			// Saved under "ViewAs" so the next onCreateView restores it.
			ed.putInt("ViewAs", viewType.ordinal());

			ed.apply();

			// The adapter is told first so rows rebuild in the new layout, then the matching view
			// is shown.
			adapter.setViewType(viewType);
			applyViewType();

			break;

		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Each keystroke starts a new SortAndFilterTask, with the query read from the saved search
		// view.
		adapter.setFilter(searchView.getQuery().toString());

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Apply filter on submit and hide keyboard
		adapter.setFilter(searchView.getQuery().toString());

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		return true;
	}

}
