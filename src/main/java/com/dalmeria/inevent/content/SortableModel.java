package com.dalmeria.inevent.content;

/**
 * What the schedule lists side by side: lectures and meetings, in the order of their start.
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel>
{
	/**
	 * The start, in Unix seconds.
	 */
	public abstract long getDate();

	@Override
	public int compareTo(SortableModel another)
	{
		return Long.compare(getDate(), another.getDate());
	}
}
