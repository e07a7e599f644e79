package com.dalmeria.inevent.helper;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Shows messages as snackbars on a screen's coordinator layout; a screen without one shows none.
 */
public class SnackbarHelper
{
	public static void make(View view, int resId)
	{
		show(view, resId, 0);
	}

	public static void success(View view, int resId)
	{
		show(view, resId, Color.rgb(46, 125, 50));
	}

	public static void error(View view, int resId)
	{
		show(view, resId, Color.rgb(198, 40, 40));
	}

	private static void show(View view, int resId, int background)
	{
		if (view == null)
			return;
		Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
		if (background != 0)
			snackbar.getView().setBackgroundColor(background);
		snackbar.show();
	}
}
