/*
 * Month and year pair ordered chronologically, year before month, with equals and hashCode using
 * the same two fields as compareTo.
 */
package com.obnomex.util.dateorder;

public class MonthYear implements Comparable<MonthYear>
{
	public int month, year;
	public MonthYear(int month, int year)
	{
		this.month = month;
		this.year = year;
	}
	/**
	 * Earlier dates compare lower, e.g. March 2023 against January 2024 gives -1 because the years
	 * differ first.
	 */
	@Override
	public int compareTo(MonthYear another) {
		if (this.year < another.year)
			return -1;
		else if (this.year > another.year)
			return 1;
		
		if (this.month < another.month)
			return -1;
		else if (this.month > another.month)
			return 1;
		
		return 0;		
	}
	
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    // Requires the exact class, so a subclass instance never equals a MonthYear.
	    if (MonthYear.class != obj.getClass())
	        return false;
	    MonthYear other = (MonthYear) obj;
	    if (month != other.month)
	        return false;
	    if (year != other.year)
	        return false;
	    return true;
		
	}
	@Override
	public int hashCode() {
		int result = 1;
	    result = 31 * result + month;
	    result = 31 * result + year;
	    return result;
	}	
	
}
