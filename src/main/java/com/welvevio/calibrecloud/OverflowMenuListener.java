/*
 * Drives the overflow menu of one format row. onClick shows the menu, revealing reader-app items
 * that the background sync reports as supporting the format. onMenuItemClick resets the request
 * fields, then either starts a service download directly or records the choice (email, view or a
 * reader app) and starts a DownloadDialog with this listener as callback. onDownloaded later saves
 * the file in the database and acts on the recorded choice.
 */
package com.welvevio.calibrecloud;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.a.Utils;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.CustomField;
import com.welvevio.calibrecloud.field.SyncState;

import org.jsonio.BookFile;

import java.io.File;

/**
 * Listens for overflow menu clicks
 */
final class OverflowMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, DownloadListener
{
	private BookDetailFragment fragment;
	private BookFile ebook;
	/**
	 * Set by onMenuItemClick and read in onDownloaded. The email item sets emailRequested, which
	 * sends the file by email; the share item sets viewRequested, which opens it in a viewer.
	 */
	private boolean emailRequested;
	private boolean viewRequested;
	/**
	 * The reader app chosen from the menu; when set it takes precedence over both flags in
	 * onDownloaded.
	 */
	private ReaderApp targetApp;

	public OverflowMenuListener(BookDetailFragment detailFragment, BookFile ebook)
	{
		this.fragment = detailFragment;
		this.emailRequested = false;
		this.viewRequested = false;
		this.targetApp = null;
		this.ebook = ebook;
	}

	@Override
	public final void onDownloaded(Book book, BookFile ebook, File path)
	{
		// Saving the record and refreshing the icons are wrapped so a database failure is only
		// logged and the requested action still runs.
		try
		{
			ebook.setStatus(SyncState.CLEAN);
			ebook.setCachePath(path.getAbsolutePath());
			fragment.downloadManager.insertDownload(path.getAbsolutePath(), ebook.getMetadata(), book, ebook);
			fragment.updateOverflowIcons();
		}
		catch (Exception ex)
		{
			Log.w("ILCC", "Failed to save downloaded book", ex);
		}

		if (targetApp != null)
		{
			// The app's launch intent is turned into a VIEW of the file with its MIME type; the
			// branches below may redirect it to a specific activity in that package.
			Intent target = fragment.context.getPackageManager().getLaunchIntentForPackage(targetApp.getPackageName());

			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			target.setAction(Intent.ACTION_VIEW);
			target.setDataAndType(Uri.fromFile(path), ebook.getMimeType());

			// For this app the intent becomes a SEND with the file as EXTRA_STREAM; the other
			// branches keep VIEW and only change the target class.
			if (targetApp == ReaderApp.Kindle)
			{
				target.setAction(Intent.ACTION_SEND);
				target.setClassName(targetApp.getPackageName(), targetApp.getPackageName() + ".s2k.SendToKindleActivity");
				target.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
			}
			else if (targetApp == ReaderApp.PlayBooks)
		    {
		    	target.setClassName(targetApp.getPackageName(), targetApp.getPackageName() + ".app.UploadsActivityAlias");
		    }
		    else if (targetApp == ReaderApp.MantanoLite || targetApp == ReaderApp.MantanoPremium)
		    {
		    	target.setClassName(targetApp.getPackageName(), "com.mantano.android.library.activities.DownloadActivity");
		    }

			fragment.context.startActivity(target);
		}
		else if (emailRequested)
		{
			// The HTML body is built in order: series label, comments, custom field lines, then
			// labelled publisher, tags, added and published dates. Each part is skipped when
			// empty.
			final Intent email = new Intent(Intent.ACTION_SEND);
			StringBuilder sb = new StringBuilder();

			if (book.getSeries() != null && book.getSeries().length() > 0)
			{
				sb.append(Utils.getSeriesLabel(fragment.context, book) + "<br/><hr/><br/>");
			}

			if (book.getComments() != null && book.getComments().length() > 0)
			{
				sb.append(book.getComments() + "<br/><hr/><br/>");
			}

			if (book.getCustomFields().size() > 0)
			{
				for (CustomField customColumn : book.getCustomFields())
				{
					sb.append(customColumn.getDisplayText(fragment.context) + "<br/>");
				}
			}

			fragment.appendDetail(sb, R.string.publisher, book.getPublisher());
			fragment.appendDetail(sb, R.string.tags, book.getTags());
			fragment.appendDetail(sb, R.string.added_on, book.getTimestamp() != null ? BookDetailFragment.dateFormat.format(book.getTimestamp()) : null);
			fragment.appendDetail(sb, R.string.pubdate, book.getPubDate() != null ? BookDetailFragment.dateFormat.format(book.getPubDate()) : null);

			email.setType("text/html");
	        email.putExtra(Intent.EXTRA_SUBJECT, book.getTitle());
	        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
	        email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));

	        fragment.context.startActivity(Intent.createChooser(email, "Send email..."));
		}
		else if (viewRequested)
		{
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(path), ebook.getMimeType());

		    fragment.context.startActivity(Intent.createChooser(intent, fragment.context.getString(R.string.open_ebook)));
		}
	}

	@Override
	public final void onClick(View v)
	{
		PopupMenu menu = new PopupMenu(fragment.context, v);
		menu.getMenuInflater().inflate(R.menu.ebook_overflow, menu.getMenu());
		menu.setOnMenuItemClickListener(this);

		if (CalibreCloudApplication.isCloudEnabled())
		{
			for (ReaderApp app : ReaderApp.getAll())
			{
				if (fragment.backgroundTask.supportsFormat(app, ebook.getExtension()))
				{
					menu.getMenu().findItem(app.getMenuId()).setVisible(true);
				}
			}
		}

		// Download is hidden when the active service reports requiresDownload, or when this format
		// is already CLEAN with a known cache path.
		if (fragment.cloudSource.getActiveService().requiresDownload() ||
			(ebook.getStatus() == SyncState.CLEAN && ebook.getCachePath() != null))
		{
			menu.getMenu().findItem(R.id.menu_download).setVisible(false);
		}

		menu.show();
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		// Clearing all three first keeps an earlier choice from leaking into the next onDownloaded
		// callback.
		emailRequested = false;
		viewRequested = false;
		targetApp = null;

		File localPath = new File(Utils.getDownloadFolder(PreferenceManager.getDefaultSharedPreferences(fragment.context)), ebook.getSafeName());
		CloudService cloud = fragment.cloudSource.getActiveService();
		boolean downloaded = false;

		// For such services the service's file path replaces the download-folder path as the
		// DownloadDialog target.
		if (cloud.requiresDownload())
		{
			localPath = new File(cloud.getFilePath(fragment.book, ebook));
		}

		// Same steps as DownloadClickListener; onDownloaded is not involved in this branch.
		if (item.getItemId() == R.id.menu_download)
		{
			String remotePath = fragment.cloudSource.getActiveService().getFilePath(fragment.book, ebook);
			File outputPath = new File(Utils.getDownloadFolder(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())), ebook.getSafeName());
			long downloadId = fragment.downloadManager.insertDownload(outputPath.getAbsolutePath(), ebook.getMetadata(), fragment.book, ebook);

			ebook.setStatus(SyncState.CLEAN);
			ebook.setCachePath(outputPath.getAbsolutePath());
			fragment.updateOverflowIcons();

			Intent intent = new Intent(fragment.getActivity(), DownloadService.class);

			intent.putExtra("path", remotePath);
			intent.putExtra("output_path", ebook.getSafeName());
			intent.putExtra("message", fragment.getString(R.string.downloading) + " " + fragment.book.getTitle());
			intent.putExtra("complete_message", fragment.getString(R.string.download_complete) + ": " + fragment.book.getTitle());
			intent.putExtra("db_size", ebook.getSize());
			intent.putExtra("update_downloaded_id", downloadId);

			fragment.getActivity().startService(intent);

			downloaded = true;
		}
		else if (item.getItemId() == R.id.menu_email)
		{
			emailRequested = true;
			DownloadDialog dd = new DownloadDialog(fragment.context, fragment.cloudSource, fragment.book, ebook, this, localPath);
			dd.startDownload();
			downloaded = true;
		}
		else if (item.getItemId() == R.id.menu_share)
		{
			viewRequested = true;
			DownloadDialog dd = new DownloadDialog(fragment.context, fragment.cloudSource, fragment.book, ebook, this, localPath);
			dd.startDownload();

			downloaded = true;
		}
		else
		{
		    // An item that matches no reader app leaves targetApp null and starts nothing.
		    for (ReaderApp app : ReaderApp.getAll())
		    {
		    	if (item.getItemId() == app.getMenuId())
		    	{
		    		targetApp = app;
		    		break;
		    	}
		    }

		    if (targetApp != null)
		    {
		    	// An app with its own directory receives the file there under its safe name;
		    	// otherwise localPath is used.
		    	File intentPath = targetApp.getDirectory();

		    	if (intentPath != null)
		    	{
		    		intentPath = new File(intentPath, ebook.getSafeName());
		    	}
		    	else
		    	{
		    		intentPath = localPath;
		    	}

		    	DownloadDialog dd = new DownloadDialog(fragment.context, fragment.cloudSource, fragment.book, ebook, this, intentPath);
		    	dd.startDownload();
		    }
		}

		// Only the download, email and share branches return true; the reader-app branch returns
		// false.
		return downloaded;
	}
}
