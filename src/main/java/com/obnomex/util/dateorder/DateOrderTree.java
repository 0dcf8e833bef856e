/*
 * Groups DateOrdered items into one flat list of nodes that reads like a tree: an ALL node with
 * every item, then each year's YEAR node followed by its YEAR_MONTH nodes, newest first. The
 * constructor visits each item once and adds it to the ALL node, its year node and its month node,
 * creating missing nodes at their sorted place. It also fills descending lists of distinct years
 * and month/year pairs; later lookups never add nodes.
 */
package com.obnomex.util.dateorder;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DateOrderTree<T extends DateOrdered> {
	public enum NODE_TYPE {
		YEAR, YEAR_MONTH, ALL
	}
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Kept in DateOrderTreeNode.compareTo order; the ALL node's MAX_VALUE year sorts it first and
	 * a year node's MAX_VALUE month sorts it ahead of its months, e.g. ALL, 2024, Mar 2024, Jan
	 * 2024, 2023.
	 */
	private List<DateOrderTreeNode> nodes = new LinkedList<DateOrderTreeNode>();
	private DateOrderedComparator comparator = new DateOrderedComparator(false, true);
	// distinct years, newest first
	private List<Integer> years = new ArrayList<Integer>();
	// distinct month/year pairs, newest first
	private List<MonthYear> monthYears = new ArrayList<MonthYear>();
	
	public DateOrderTree(List<T> items)
	{		
		// The ALL node goes in first, so nodes.get(0) below finds it.
		nodes.add(new DateOrderTreeNode());

		for (int idx = 0;idx < items.size();idx++)
		{
			T item = items.get(idx);		
			nodes.get(0).addItem(item);						 			
			findOrAddYearNode(item.getYear(), true).addItem(item);
			findOrAddYearMonthNode(item.getYear(), item.getMonth(), true).addItem(item);
			
			boolean found = false;
			int year = item.getYear();
			// Inserting before the first smaller year keeps the list descending without
			// duplicates: with [2024, 2022], 2023 goes before 2022, and a year below all others is
			// appended.
			for (int yearIdx = 0;yearIdx < years.size();yearIdx++)
			{
		        int val = years.get(yearIdx);
		        if (val < year)
		        {
		        	years.add(yearIdx, year);
		        	found = true;
		        	break;
		        }
		        else if (val == year)
		        {
		        	found = true;
		        	break;
		        }
			}
			if (!found)
				years.add(year);
			
			
			boolean monthFound = false;
			MonthYear monthYear = new MonthYear(item.getMonth(), item.getYear());
			// MonthYear compares ascending, so inserting before the first smaller pair keeps this
			// list descending too.
			for (int monthIdx = 0;monthIdx < monthYears.size();monthIdx++)
			{
				MonthYear monthYearCompare = monthYears.get(monthIdx);
				int compare = monthYearCompare.compareTo(monthYear);
				if (compare < 0)
				{
					monthYears.add(monthIdx, monthYear);
					monthFound = true;
					break;
				}
				else if (compare == 0)
				{
					monthFound = true;
					break;
				}
			}
			if (!monthFound)
				monthYears.add(monthYear);
		}		
	}
	
	/**
	 * Linear scan first; with add false this is a pure lookup that returns null when absent. A new
	 * node goes before the first node that compareTo ranks after it, or at the end.
	 */
	protected DateOrderTreeNode findOrAddYearMonthNode(int year, int month, boolean add)
	{
		for (int idx = 0;idx < nodes.size();idx++)
		{
			DateOrderTreeNode node = nodes.get(idx);
			if ((node.type == NODE_TYPE.YEAR_MONTH) && (node.year == year) && (node.month == month))
				return node;
		}
		if (!add)
			return null;
		
		DateOrderTreeNode yearMonthNode = new DateOrderTreeNode(year, month);
		for (int idx = 0;idx < nodes.size();idx++)
		{
			if (nodes.get(idx).compareTo(yearMonthNode) > 0)
			{
				nodes.add(idx, yearMonthNode);
				return yearMonthNode;
			}
		}
		
		nodes.add(yearMonthNode);
		return yearMonthNode;
	}
	
	/**
	 * E.g. adding 2024 to [ALL, 2023]: ALL ranks ahead of 2024 but 2023 ranks after it, so the
	 * result is [ALL, 2024, 2023].
	 */
	protected DateOrderTreeNode findOrAddYearNode(int year, boolean add)
	{
		for (int idx = 0;idx < nodes.size();idx++)
		{
			DateOrderTreeNode node = nodes.get(idx);
			if ((node.type == NODE_TYPE.YEAR) && (node.year == year))
				return node;
		}
		if (!add)
			return null;
		
		DateOrderTreeNode yearNode = new DateOrderTreeNode(year);
		for (int idx = 0;idx < nodes.size();idx++)
		{
			if (nodes.get(idx).compareTo(yearNode) > 0)
			{
				nodes.add(idx, yearNode);
				return yearNode;
			}
		}
		
		nodes.add(yearNode);
		return yearNode;		
	}
	
	public DateOrderTreeNode findYearNode(int year)
	{
		return findOrAddYearNode(year, false);
	}
	
	public DateOrderTreeNode findYearMonthNode(int year, int month)
	{
		return findOrAddYearMonthNode(year, month, false);
	}

	/**
	 * Inner class so nodes share the tree's calendar and comparator and hold the tree's item type;
	 * year and month left at MAX_VALUE decide where ALL and year nodes sort.
	 */
	public class DateOrderTreeNode implements Comparable<DateOrderTreeNode>
	{
		protected NODE_TYPE type;
		protected List<T> items = new LinkedList<T>();
		protected int year = Integer.MAX_VALUE;
		protected int month = Integer.MAX_VALUE; 
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof DateOrderTree.DateOrderTreeNode)
			{
				DateOrderTreeNode node = (DateOrderTreeNode)obj;
				return (type == node.type) && (year == node.year) && (month == node.month);
			}
			return false;
		}
		
		public DateOrderTreeNode()
		{
			type = NODE_TYPE.ALL;
		}
		public DateOrderTreeNode(int year){
			type = NODE_TYPE.YEAR;
			this.year = year;
			calendar.clear();
			calendar.set(year, 0, 1, 0, 0);
			Date date = new Date(calendar.getTimeInMillis());	        
		}
		public DateOrderTreeNode(int year, int month)
		{
			type = NODE_TYPE.YEAR_MONTH;
			this.year = year;
			this.month = month;
			calendar.clear();
			calendar.set(year, month, 1, 0, 0);
			Date date = new Date(calendar.getTimeInMillis());		        
		}
		
		/**
		 * Inserts before the first item the comparator ranks after the new one, so items run
		 * newest timestamp first and items that compare equal keep arrival order.
		 */
		protected void addItem(T item)
		{
			for (int idx = 0;idx < items.size();idx++)
			{
				if (comparator.compare(items.get(idx), item) > 0)
				{
					items.add(idx, item);
					return;
				}
			}						
			items.add(item);
		}
		
		@Override
		public int compareTo(DateOrderTreeNode node) 
		{			
			if (year > node.year)
				return -1;
			else if (year < node.year)
				return 1;
			else
			{
				if (month > node.month)
					return -1;
				else if (month < node.month)
					return 1;
				return 0;
			}
		}
		
		/**
		 * ALL returns the given format unchanged. Month names come from DateUtils, so month is a
		 * Calendar month index (0 for January); e.g. month 2, year 2024 with showYear gives the
		 * long March name, a space and 2024.
		 */
		public String formatLabel(String format, boolean showYear)
		{
			switch(type) {
			case ALL: 
				return format;
			case YEAR:
				return Integer.toString(year);
			case YEAR_MONTH:
				StringBuilder builder = new StringBuilder();
				builder.append(DateUtils.getMonthString(month, DateUtils.LENGTH_LONG));
				if (showYear)
				{
					builder.append(" ");
					builder.append(Integer.toString(year));
				}
				return builder.toString();
			}
			
			return format;
		}
		
		public List<T> getItems() 
		{
			return items;
		}
		
		public int getMonth() {
			return month;
		}
		
		public int getYear() {
			return year;
		}		
	}
	public List<DateOrderTreeNode> getNodes() {
		return nodes;
	}
}
