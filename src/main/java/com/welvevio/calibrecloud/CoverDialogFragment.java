package com.welvevio.calibrecloud;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * A dialog fragment that consists of a single cover.
 */
public final class CoverDialogFragment extends DialogFragment implements
		OnClickListener {
	ImageView coverView;
	Context context;

	@Override
	public final void onClick(final View view) {
		this.dismiss();
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		dialog.getWindow().setBackgroundDrawable(colorDrawable);

		return dialog;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		context = inflater.getContext();
		View view = inflater.inflate(R.layout.book_cover_dialog, container,
				false);
		coverView = (ImageView) view.findViewById(R.id.book_cover);
		coverView.setOnClickListener(this);
		
		new CoverLoadTask(this).execute(getArguments().getString("bookCoverPath"));

		return view;
	}
}
