/*
 * Custom field holding a date read from a cursor through CalibreDatabase.readDate. It is shown as
 * "name: " followed by the formatted date, or "Not Set" while the date is null.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class DateField extends CustomField {

	private Date date = null;
	private SimpleDateFormat dateFormat = null;

	public DateField(final int columnId, final String name, final String datatype, final String display) {
		super(columnId, name, datatype, display);
		// The display string is JSON whose "date_format" value is the SimpleDateFormat pattern.
		// Bad JSON, a missing key or an invalid pattern falls back to "LLL dd, yyyy": abbreviated
		// month, two-digit day, then year.
		try {
			JSONObject jsonObj = new JSONObject(display);
			String formatString = jsonObj.getString("date_format");
			dateFormat = new SimpleDateFormat(formatString);
		} catch (Exception e) {
			Log.e("ILCC", "Failed to parse date format");
			dateFormat = new SimpleDateFormat("LLL dd, yyyy");
		}
	}

	@Override
	public View createView(LayoutInflater li, Context context) {
		TextView tv = (TextView) li.inflate(R.layout.book_detail_textview, null, false);
		tv.setText(this.getDisplayText(context));
		return (tv);
	}

	@Override
	public String getDisplayText(Context context) {
		return (this.name + ": " + (date != null?dateFormat.format(date):"Not Set"));
	}

	@Override
	public void readValue(Cursor cursor, int columnIndex) {
		date = CalibreDatabase.readDate(cursor, columnIndex);
	}

}
