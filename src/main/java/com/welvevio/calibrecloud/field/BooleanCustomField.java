/*
 * Holds a Calibre bool custom column value: readValue treats any integer above 0 as true, e.g. 1
 * is true and 0 or -1 is false. The view shows "name: " followed by the localized yes or no
 * string. The value stays false until readValue runs.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

public final class BooleanCustomField extends CustomField {

    private boolean value = false;

    public BooleanCustomField(int columnId, String name, String datatype, String display) {
        super(columnId, name, datatype, display);
    }

    @Override
    public final View createView(LayoutInflater inflater, Context context) {
        TextView view = (TextView) inflater.inflate(R.layout.book_detail_textview, null, false);
        view.setText(getDisplayText(context));
        return view;
    }

    @Override
    public final String getDisplayText(Context context) {
        return this.name + ": " + (this.value ? context.getString(R.string.yes) : context.getString(R.string.no));
    }

    @Override
    public final void readValue(Cursor cursor, int index) {
        value = cursor.getInt(index) > 0;
    }
}
