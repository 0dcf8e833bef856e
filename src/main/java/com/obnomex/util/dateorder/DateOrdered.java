/*
 * What DateOrderTree needs to group and sort an item.
 */
package com.obnomex.util.dateorder;

public interface DateOrdered {

	public long getTimestamp();	
	public int getYear();
	public int getMonth();
	public int getOrder();
}
