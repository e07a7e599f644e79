package com.dalmeria.inevent.helper;

/**
 * The progress bar GlobalContents may hold over a screen.
 */
public class ProgressBarWrapper
{
	public void destroy()
	{
	}

	public void hide()
	{
	}
}
