package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a short text, such as initials, as a picture.
 */
public class Picture
{
	private static final int SIZE = 128;

	/**
	 * @param round a round background when true, a square one otherwise
	 */
	public static Bitmap drawTextToBitmap(Context context, String text, boolean round)
	{
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(21, 101, 192));
		if (round)
			canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
		else
			canvas.drawRect(0, 0, SIZE, SIZE, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(SIZE * 0.4f);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, (SIZE - bounds.width()) / 2f - bounds.left, (SIZE + bounds.height()) / 2f - bounds.bottom, paint);
		return bitmap;
	}
}
