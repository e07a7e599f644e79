/*
 * Both overloads show a long-duration toast, one from a string resource and one from literal text.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts.
 */
public class ToastHelper
{
	public static void make(int resId, Context context)
	{
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void make(String text, Context context)
	{
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
