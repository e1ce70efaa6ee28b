/*
 * Base for one Calibre custom column value. A subclass fills it from a cursor column through
 * readValue and renders it with createView, and columnId names its custom_column table.
 * getDisplayText returns "" unless overridden.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

public abstract class CustomField {

    int columnId;
    String name;

    protected CustomField(int columnId, String name, String datatype, String display) {
        this.columnId = columnId;
        this.name = name;
    }

    public abstract View createView(LayoutInflater layoutInflater, Context context);

    public String getDisplayText(Context context) {
        return "";
    }

    public abstract void readValue(Cursor cursor, int index);
}
