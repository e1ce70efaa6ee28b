/*
 * Custom field holding an HTML string read from the cursor. It is rendered with Html.fromHtml both
 * in its display text and in a layout of label plus text.
 */
package com.welvevio.calibrecloud.field;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

public final class HtmlField extends CustomField {

	private String html = "";

	public HtmlField(final int columnId, final String name, final String datatype, final String display) {
		super(columnId, name, datatype, display);
	}

	@Override
	public String getDisplayText(Context context) {
		return (this.name + ": " + (html != null?Html.fromHtml(html):""));
	}

	@Override
	public View createView(LayoutInflater li, Context context) {
		LinearLayout view = (LinearLayout) li.inflate(R.layout.book_detail_webview, null, false);
		TextView lbl = (TextView) view.findViewById(R.id.custom_template_textview);
		TextView wv = (TextView) view.findViewById(R.id.custom_template_webview);

		if (name != null && name.length() > 0) {
			lbl.setText(name + ": ");
		} else {
			lbl.setVisibility(View.GONE);
		}

		// When the name is set and either it or the HTML is longer than 20 characters, the label
		// stacks above the value and loses its bottom padding. For example, a 25-character value
		// switches the layout to vertical.
		if (name != null && (name.length() > 20 || (html != null && html.length() > 20)) ) {
			view.setOrientation(LinearLayout.VERTICAL);
			lbl.setPadding(lbl.getPaddingLeft(), lbl.getPaddingTop(), lbl.getPaddingRight(), 0);
		}
		wv.setText(html != null ? Html.fromHtml(html) : "");
		return view;
	}

	@Override
	public void readValue(Cursor cursor, int columnIndex) {
		html = cursor.getString(columnIndex);
	}

}
