package com.welvevio.calibrecloud;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.a.Utils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.CustomField;
import com.welvevio.calibrecloud.field.DownloadsDbHelper;
import com.welvevio.calibrecloud.field.SyncState;
import com.welvevio.security.StringUtils;
import com.welvevio.util.AppUtils;

import org.jsonio.BookFile;

import java.text.SimpleDateFormat;

/**
 * A Fragment representing a single Book detail screen.
 */
public final class BookDetailFragment extends Fragment implements View.OnClickListener, View.OnLayoutChangeListener
{
	/**
	 * Format string for the date, e.g. Jan 20, 2014
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, yyyy");

	/**
	 * Background runnable started when the view is created
	 */
	BackgroundSyncRunnable backgroundTask = null;

	/**
	 * The hosting activity's context
	 */
	Context context;

	/**
	 * Database helper for accessing the offline download database
	 */
	DownloadsDbHelper downloadManager = null;

	/**
	 * Flag to store whether or not the comments field is expanded
	 */
	boolean commentsExpanded = false;

	/**
	 * The id of the book to store for future reference
	 */
	private int bookId;

	/**
	 * The display options for the cover image to fetch metadata mapping
	 */
	private DisplayImageOptions displayOptions;
	
	/**
	 * The metadata mapper for displaying book covers
	 */
	private BookPathCache pathCache;
	
	/**
	 * Image loader instance used to load cover images
	 */
	private ImageLoader imageLoader;

	/**
	 * The Book that this {@link android.app.Fragment} represents
	 */
	Book book;
	
	/**
	 * The comments {@link android.view.View}
	 */
	private TextView commentsView = null;
	
	/**
	 * The expansion button for the <code>commentsView</code>
	 */
	private ImageButton commentsExpandButton = null;
	
	/**
	 * The book cover image
	 */
	private ImageView coverView = null;
	
	/**
	 * The Cloud source for connections
	 */
	CloudServiceManager cloudSource;
	
	/**
	 * The primary home layout for the detail view of the book
	 */
	private View rootView;
	
    /**
     * Updates the overflow button based on the download's status
     */
    final void updateOverflowIcons()
    {
    	// Each format's row id is the position assigned in bindBook; formats whose row is not in
    	// this view are skipped.
    	for (BookFile ebook : book.getFormats())
    	{
    		View view = rootView.findViewById(ebook.getPosition());

    		if (view != null)
    		{
    			ImageView overflowBtn = (ImageView)view.findViewById(R.id.ebook_overflow);

    			// The green overflow icon marks a format whose status is CLEAN; every other status
    			// gets the plain icon.
    			if (ebook.getStatus() == SyncState.CLEAN)
    			{
    				overflowBtn.setImageResource(R.drawable.ic_action_core_overflow_green);
    			}
    			else
    			{
    				overflowBtn.setImageResource(R.drawable.ic_action_core_overflow);
    			}
    		}
    	}
    }

	/**
	 * Shows the labelled detail value in the view, or hides the view if the value is empty
	 * @param view the view showing the detail
	 * @param resourceId the string resource identifying the label for the row, e.g. Publisher
	 * @param text the text
	 */
	private void setDetailField(TextView view, int resourceId, String text)
	{
		// Null or empty text hides the row, so no bare label is shown.
		if (text == null || text.length() <= 0)
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(context.getString(resourceId) + " " + text);
		}
	}

	/**
	 * Appends the detail (allows for html tags) to the existing detail items
	 * @param sb the string builder
	 * @param resourceId the string resource identifying the label for the row, e.g. Publisher
	 * @param htmlText the HTML formatted text string
	 */
	void appendDetail(StringBuilder sb, int resourceId, String htmlText)
	{
		// Empty values add nothing. A value adds, for example, "<strong>Publisher</strong>
		// Penguin<br/>".
		if (htmlText != null && htmlText.length() > 0)
		{
			sb.append("<strong>").append(context.getString(resourceId)).append("</strong> ");
			sb.append(htmlText).append("<br/>");
		}
	}
	
	/**
	 * Contract or expand the comments element based on the state of the 
	 * instance variable
	 */
	public final void updateCommentsExpansion(TextView view)
	{
		// The line count is only valid once the text is laid out, which is why onLayoutChange
		// calls this too.
		int lines = view.getLineCount();
		int maxLines = this.getResources().getInteger(R.integer.comments_line_max);
		
		// The button shows only when the text exceeds the limit; its icon shows the action a tap
		// will take.
		if (commentsExpanded == false && lines > maxLines)
		{
			commentsExpandButton.setImageResource(R.drawable.ic_navigation_expand);
			commentsExpandButton.setVisibility(View.VISIBLE);
		}
		else if (commentsExpanded == true && lines > maxLines)
		{
			commentsExpandButton.setImageResource(R.drawable.ic_navigation_collapse);
			commentsExpandButton.setVisibility(View.VISIBLE);
		}
		else if (lines <= maxLines)
		{
			commentsExpandButton.setVisibility(View.GONE);
		}

		// The line limit is applied even when the button is hidden.
		if (commentsExpanded)
		{
			commentsView.setMaxLines(Integer.MAX_VALUE);
		}
		else
		{
			commentsView.setMaxLines(maxLines);
		}
	}

	/**
	 * Binds the book's details to the views.
	 *
	 * @param book object to bind to the UI
	 */
	public final void bindBook(Book book)
    {
    	// Reads views from rootView, so it must run after onCreateView and on the UI thread.
    	this.book = book;

        coverView = (ImageView) rootView.findViewById(R.id.book_image);
        TextView titleView = (TextView) rootView.findViewById(R.id.book_title);
        TextView authorView = (TextView) rootView.findViewById(R.id.book_author);
        commentsView = (TextView) rootView.findViewById(R.id.book_comments);
        FrameLayout commentsDivider = (FrameLayout) rootView.findViewById(R.id.comments_divider);
        LinearLayout ebookLayout = (LinearLayout) rootView.findViewById(R.id.ebook_layout);

        TextView publisher = (TextView) rootView.findViewById(R.id.detail_publisher);
        TextView tags = (TextView) rootView.findViewById(R.id.detail_tags);
        TextView added = (TextView) rootView.findViewById(R.id.detail_added);
        TextView pubdate = (TextView) rootView.findViewById(R.id.detail_pubdate);
        TextView series = (TextView) rootView.findViewById(R.id.detail_series);
        
        LinearLayout customColumns = (LinearLayout) rootView.findViewById(R.id.custom_columns);

        commentsExpandButton = (ImageButton) rootView.findViewById(R.id.comments_expand);
        commentsExpandButton.setOnClickListener(this);

        titleView.setText(book.getTitle());
        authorView.setText(book.joinAuthors());
        
        if (book.getComments() != null && book.getComments().length() > 0)
        {
        	// The touch and layout listeners are attached only when comments exist.
        	commentsView.setOnTouchListener(new CommentsTouchListener(this));
        	commentsView.setText(Html.fromHtml(book.getComments()));
        	commentsView.addOnLayoutChangeListener(this);
        }
        else
        {
            commentsDivider.setVisibility(View.GONE);
        	commentsExpandButton.setVisibility(View.GONE);
        	commentsView.setVisibility(View.GONE);
        }
        
        setDetailField(publisher, R.string.publisher, book.getPublisher());
        setDetailField(tags, R.string.tags, book.getTags());
        setDetailField(added, R.string.added_on, book.getTimestamp() != null ? dateFormat.format(book.getTimestamp()) : null);
        setDetailField(pubdate, R.string.pubdate, book.getPubDate() != null ? dateFormat.format(book.getPubDate()) : null);

        Utils.setSeriesLabel(book, series);

        // Clearing old rows keeps a rebind from duplicating the format list.
        ebookLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final BookFile ebook : book.getFormats())
		{
			View layout = inflater.inflate(R.layout.ebook_link, null, false);

			ImageView thumb = (ImageView)layout.findViewById(R.id.ebook_image);
			TextView text = (TextView)layout.findViewById(R.id.format);
			TextView size = (TextView)layout.findViewById(R.id.size);
			ImageView overflow = (ImageView)layout.findViewById(R.id.ebook_overflow);

			text.setText(ebook.getExtension());
            size.setText(StringUtils.formatFileSize(ebook.getSize()));
        	
        	// Matching is exact and case-sensitive; other extensions keep the layout's default
        	// thumbnail.
        	if ("EPUB".equals(ebook.getExtension()))
        	{
        		thumb.setImageResource(R.drawable.ebook_epub);
        	}
        	else if ("MOBI".equals(ebook.getExtension()))
        	{
        		thumb.setImageResource(R.drawable.ebook_mobi);
        	}
        	else if ("PDF".equals(ebook.getExtension()))
        	{
        		thumb.setImageResource(R.drawable.ebook_pdf);
        	}

        	thumb.setOnClickListener(new DownloadClickListener(this, ebook));
        	overflow.setOnClickListener(new OverflowMenuListener(this, ebook));
        	
        	// A fresh id per row, stored on the book file, lets updateOverflowIcons find this row
        	// later.
        	ebook.setPosition(AppUtils.nextId());
        	layout.setId(ebook.getPosition());
			ebookLayout.addView(layout);
		}

        customColumns.removeAllViews();

        // The custom column container is only made visible here, never hidden.
        if (book.getCustomFields().size() > 0)
        {
        	customColumns.setVisibility(View.VISIBLE);

        	for (CustomField customColumn : book.getCustomFields())
        	{
        		customColumns.addView(customColumn.createView(inflater, context));
        	}
        }

        coverView.setOnClickListener(this);
        // The title must be recorded before the load starts, because CoverImageDownloader reads it
        // to generate a placeholder.
        pathCache.putTitle(book.getCoverUrl(), book.getTitle());
		imageLoader.displayImage(book.getCoverUrl(), coverView, displayOptions);
    }
	
	/**
	 * Sets the cloud source for synchronizing books
	 * @param cloudSource the new cloud source of the books
	 */
	public final void setCloudSource(CloudServiceManager cloudSource)
	{
		this.cloudSource = cloudSource;

		// This block and the matching one in onCreateView lock on the fragment; whichever runs
		// second sees both the view and the cloud source and starts the load.
		synchronized (this)
		{
			if (rootView != null && context != null)
			{
				// the view may already be created when the cloud source arrives
				new BookLoadTask(this).execute(bookId);
			}
		}
	}

	@Override
	public final void onClick(View view)
	{
		// The comments button toggles expansion. The cover opens a dialog whose argument
		// "bookCoverPath" is read by CoverLoadTask.
		if (view == commentsExpandButton)
		{
			commentsExpanded = !commentsExpanded;
			updateCommentsExpansion(commentsView);
		}
		else if (view == coverView)
		{
			CoverDialogFragment coverFragment = new CoverDialogFragment();

			Bundle arguments = new Bundle();
			arguments.putString("bookCoverPath", book.getCoverUrl());
			coverFragment.setArguments(arguments);
			coverFragment.show(getFragmentManager(), null);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();

		this.rootView = inflater.inflate(R.layout.book_detail_frag, container, false);

		downloadManager = new DownloadsDbHelper(getActivity());
        imageLoader = ImageLoader.getInstance();
    	bookId = getArguments().getInt("bookId");
    	// The path cache captures whatever cloud source is set at this moment.
    	pathCache = new BookPathCache(cloudSource);
        // The path cache is handed to the display options built here.
        displayOptions = (new DisplayImageOptions.Builder()).extraForDownloader(pathCache).build();

        synchronized (this)
        {
			if (cloudSource != null)
			{
				// the cloud source may have been set before the view was created
				new BookLoadTask(this).execute(bookId);
			}
        }

        // A new background runnable starts on every view creation. OverflowMenuListener asks it
        // which reader apps can open a format.
        backgroundTask = new BackgroundSyncRunnable(context);
		(new Thread(backgroundTask)).start();

		return rootView;
	}

	@Override
	public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		TextView comments = (TextView)v;

		updateCommentsExpansion(comments);
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// Refreshes download status only for a bound book that has formats, e.g. after returning
		// from a reader app.
		if (book != null
			&& book.getFormats() != null
			&& book.getFormats().size() > 0
			&& rootView != null)
		{
			// THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
			// AsyncTasks on the default serial executor.
			new BookMetadataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
		}
	}
}
