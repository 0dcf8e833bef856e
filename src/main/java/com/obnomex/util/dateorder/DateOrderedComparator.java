/*
 * Orders DateOrdered items newest timestamp first; equal timestamps fall back to getOrder
 * ascending, and 0 means both values match.
 */
package com.obnomex.util.dateorder;

import java.util.Comparator;

public class DateOrderedComparator implements Comparator<DateOrdered> 
{
	public DateOrderedComparator(boolean showYear, boolean showMonth) {
		
	}

	@Override
	public int compare(DateOrdered lhs, DateOrdered rhs) 
	{
		if (lhs.getTimestamp() > rhs.getTimestamp())
			return -1;
		else if (lhs.getTimestamp() < rhs.getTimestamp())
			return 1;		
		else if (lhs.getOrder() < rhs.getOrder())
			return -1;
		else if (lhs.getOrder() > rhs.getOrder())
			return 1;
		
		return 0;
	}	
}
