/*
 * Custom field holding an int read from the cursor and shown as "name: value" in a text view. It
 * shows 0 until readValue runs.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

public final class IntField extends CustomField {

	private int value = 0;

	public IntField(final int columnId, final String name, final String datatype, final String display) {
		super(columnId, name, datatype, display);
	}

	@Override
	public View createView(LayoutInflater li, Context context) {
		TextView tv = (TextView) li.inflate(R.layout.book_detail_textview, null, false);
		tv.setText(this.getDisplayText(context));
		return (tv);
	}

	@Override
	public String getDisplayText(Context context) {
		return (this.name + ": " + Integer.toString(value));
	}

	@Override
	public void readValue(Cursor cursor, int columnIndex) {
		value = cursor.getInt(columnIndex);
	}

}
