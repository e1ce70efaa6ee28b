package com.welvevio.calibrecloud;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class CommentsTouchListener implements View.OnTouchListener
{
	private BookDetailFragment fragment;
	
	private float downX;
	private float downY;

	CommentsTouchListener(BookDetailFragment fragment)
	{
		this.fragment = fragment;

		// -1 until the first ACTION_DOWN records a real position.
		downX = -1.0F;
		downY = -1.0F;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			//get X coordinate of touch event
			downX = event.getRawX(); 

			//get Y coordinate of touch event
			downY = event.getRawY();
		}

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			float upX = event.getRawX();
			float upY = event.getRawY();

			// A tap toggles only if the finger moved under 10 pixels on each axis. Example: down
			// at (100,200) and up at (108,195) toggles; up at (112,200) does not.
			if (upX - downX > -10 &&
				upX - downX < 10 &&
				upY - downY > -10 &&
				upY - downY < 10)
			{
				fragment.commentsExpanded = !fragment.commentsExpanded;
				TextView commentsView = (TextView)v;
				fragment.updateCommentsExpansion(commentsView);
			}
		}

		// do not let the click event get passed further
		return true;
	}
}
