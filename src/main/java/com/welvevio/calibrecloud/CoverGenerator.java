/*
 * Renders a 200×300 placeholder book cover for a title and keeps it in a bitmap that toPngStream
 * later encodes. The constructor picks one of five drawable backgrounds at random. It lays out a
 * TextView holding the title at 166 px wide to learn its line count, then draws the background.
 * Finally it draws the title box again at (17, 22), with a height fitted to that line count. Only
 * the constructor draws, so each instance yields one fixed image.
 */
package com.welvevio.calibrecloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CoverGenerator {

    private static final int[] coverResIds = {
        R.drawable.black_leather,
        R.drawable.black_paper,
        R.drawable.blue_paper,
        R.drawable.brown_leather,
        R.drawable.red_leather };

    private Bitmap bitmap;
    private Context context;
    private String title;

    public CoverGenerator(String title, Context context) {
        this.title = title;
        this.context = context;
        Rect textAreaRect = new Rect();
        textAreaRect.set(0, 0, 288, 432);

        // Index example: Math.random() of 0.4321 gives 4321, and 4321 % 5 is 1, which picks
        // black_paper; results always fall in 0..4.
        int baseCoverResId = coverResIds[Math.abs((int)(10000 * Math.random()) % (coverResIds.length))];
        Drawable baseCover = this.context.getResources().getDrawable(baseCoverResId);

        // RGB_565 stores 16 bits per pixel with no alpha channel.
        bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        baseCover.setBounds(0, 0, 200, 300);

        TextView titleView = new TextView(this.context);
        titleView.setText(this.title);
        titleView.setTextColor(Color.BLACK);
        titleView.setBackgroundColor(Color.rgb(226, 226, 226));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
        titleView.setPadding(7, 7, 7, 7);
        // This first layout, 166 px wide with 7 px padding, is what fixes the line count read
        // below.
        titleView.layout(0, 0, 166, 263);

        canvas.save();
        canvas.translate(textAreaRect.left, textAreaRect.top);
        titleView.draw(canvas);
        canvas.restore();

        baseCover.draw(canvas);

        boolean scaled = titleView.getLineCount() > 4;
        // Titles over four lines get a box eight lines tall; otherwise the box fits the lines
        // exactly, e.g. 3 lines of 30 px give 90, and the layout below adds 21 px to that, making
        // 111.
        int titleHeight = scaled ? (titleView.getLineHeight() * 8) : (titleView.getLineCount() * titleView.getLineHeight());

        if (scaled) {
            titleView.setTextColor(Color.WHITE);
            titleView.setBackgroundColor(Color.TRANSPARENT);
        }
        titleView.forceLayout();
        titleView.layout(0, 0, 166, titleHeight + 14 + 7);

        canvas.save();
        // 17 px left plus the 166 px width leaves 17 px on the right of the 200 px bitmap, so the
        // title box is centered horizontally.
        canvas.translate(17, 22);
        titleView.draw(canvas);
        canvas.restore();

    }

    public final InputStream toPngStream() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not lower the image quality.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] bytes = baos.toByteArray();
        baos.close();
        return new ByteArrayInputStream(bytes);
    }
}
