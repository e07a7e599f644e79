package com.dalmeria.inevent.helper;

/**
 * State of the event screen that outlives it: whether the schedule is open as a picker.
 */
public class EventActivityHelper
{
	private static EventActivityHelper helper;

	public boolean inSchedule = false;

	public static synchronized EventActivityHelper getHelper()
	{
		if (helper == null)
			helper = new EventActivityHelper();
		return helper;
	}
}
