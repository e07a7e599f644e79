package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The app's text view; made in code with a typeface style and a text size in sp.
 */
public class NewTextView extends TextView
{
	public NewTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NewTextView(Context context, int style, int size)
	{
		super(context);
		setTypeface(getTypeface(), style);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
}
