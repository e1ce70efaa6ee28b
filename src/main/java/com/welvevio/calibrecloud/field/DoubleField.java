/*
 * Custom field holding a double read from the cursor and shown in a single text view.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

/**
 *Stores and shows a floating-point custom field.
 */
public final class DoubleField extends CustomField {

	private double value = 0;

	public DoubleField(final int columnId, final String name, final String datatype, final String display) {
		super(columnId, name, datatype, display);
	}

	@Override
	public View createView(LayoutInflater li, Context context) {
		TextView tv = (TextView)li.inflate(R.layout.book_detail_textview, null, false);
		tv.setText(this.getDisplayText(context));
		return tv;
	}

	@Override
	public String getDisplayText(Context context) {
		// Always two decimals, formatted in the default locale. For example, 3.14159 shows as
		// "name: 3.14", and before readValue it shows 0.00.
		return (this.name + ": " + String.format("%.2f", value));

	}

	@Override
	public void readValue(Cursor cursor, int columnIndex) {
		value = cursor.getDouble(columnIndex);
	}

}
