package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

/**
 * The picture of a person who has none: the initials of the first and last names.
 */
public class InitialsDrawer
{
	public static Bitmap draw(Context context, String fullName)
	{
		String[] names = fullName.trim().split("\\s+");
		String initials = "";
		if (names[0].length() > 0)
			initials += names[0].substring(0, 1);
		if (names.length > 1)
			initials += names[names.length - 1].substring(0, 1);
		return Picture.drawTextToBitmap(context, initials.toUpperCase(), true);
	}
}
