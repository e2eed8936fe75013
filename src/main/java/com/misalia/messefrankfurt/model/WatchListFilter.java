/*
 * Sorts mixed watch-list entries (events, sessions, exhibitors) by a sort order kept separately
 * for each content type. After each sort it gives every entry the section header the list shows
 * above it. Type strings pick the field: "Event" and "Session" have their own order, and any other
 * value, null included, maps to the exhibitor order. Callers set an order with setSortOrder(type,
 * order), then call sortEvents, sortSessions or sortExhibitors. These dispatch to the private
 * comparators here or to ExhibitorFilter, while the per-kind compare helpers come from EventFilter
 * and SessionFilter.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WatchListFilter implements IWatchListFilter
{
	/**
	 * Transient, so it is left out when the filter is serialized; getDay recreates it lazily on
	 * first use.
	 */
	private transient SimpleDateFormat mDayFormat;
	private String mSessionSortOrder;
	private String mExhibitorSortOrder;
	private String mEventSortOrder;
	
	public WatchListFilter()
	{
		// Defaults: sessions and events sort by time, exhibitors by name.
		mSessionSortOrder = "time";
		mEventSortOrder = "time";
		mExhibitorSortOrder = "name";
	}
	
	public String getSortOrder()
	{
		return null;
	}

	public void setSortOrder(String pSortOrder)
	{
	}
	
	
	public void setSortOrder(String type, String sortOrder)
	{
		// Any type other than "Event" or "Session", null included, writes the exhibitor order.
		if ("Event".equals(type))
			mEventSortOrder = sortOrder;
		else if ("Session".equals(type))
			mSessionSortOrder = sortOrder;
		else
			mExhibitorSortOrder = sortOrder;
	}
	
	public String getSortOrder(String type)
	{
		if ("Event".equals(type))
			return mEventSortOrder;
		else if ("Session".equals(type))
			return mSessionSortOrder;
		else
			return mExhibitorSortOrder;
	}
	
	public boolean isSortByLocation(String type)
	{
		return "location".equals(getSortOrder(type));
	}
	
	/**
	 * Returns true when the order is recognised and the list was sorted in place; an unknown order
	 * leaves the list and its sections untouched and returns false.
	 */
	public boolean sortEvents(List<IListContent> pItems)
	{
		if ("time".equals(mEventSortOrder))
		{
			sortByTime(pItems);
			return true;
		}
		else if ("location".equals(mEventSortOrder))
		{
			sortByLocation(pItems);
			return true;
		}
			
		return false;
	}

	public boolean sortSessions(List<IListContent> pItems)
	{
		// Only sessions accept "relevance"; sortEvents returns false for that order.
		if ("relevance".equals(mSessionSortOrder))
		{
			sortByRelevance(pItems);
			return true;
		}
		else if ("time".equals(mSessionSortOrder))
		{
			sortByTime(pItems);
			return true;
		}
		else if ("location".equals(mSessionSortOrder))
		{
			sortByLocation(pItems);
			return true;
		}
			
		return false;
	}

	/**
	 * "location" sorts by hall using pHalls and pContext; "name" and "country" ignore both
	 * arguments.
	 */
	public boolean sortExhibitors(List<IListContent> pItems, List<String> pHalls, Context pContext)
	{
		if ("name".equals(mExhibitorSortOrder))
			ExhibitorFilter.sortByName(pItems);
		else if ("location".equals(mExhibitorSortOrder))
			ExhibitorFilter.sortByHall(pItems, null, pHalls, pContext);
		else if("country".equals(mExhibitorSortOrder) )
			ExhibitorFilter.sortByCountry(pItems);
		else
			return false;
		
		return true;
	}
	
	private void sortByRelevance(List<IListContent> pItems)
	{
		Collections.sort(pItems, new Comparator<IListContent>()
		{	
			public int compare(IListContent lhs, IListContent rhs)
			{
				// Compares the wrapped content, so watch-list wrappers sort by the item they point
				// at.
				lhs = lhs.getItem();
				rhs = rhs.getItem();
				if (lhs instanceof Session && rhs instanceof Session)
				{
					return SessionFilter.compareByRelevance((Session)lhs, (Session)rhs);
				}
				// Sessions go before any other kind; two non-sessions compare equal, and because
				// Collections.sort is stable they keep their current order.
				if (lhs instanceof Session)
					return -1;
				return rhs instanceof Session ? 1 : 0;
			}
		});
		
		// Relevance ordering has no grouping, so every header is cleared.
		for (IListContent l : pItems)
			l.setSection("");
	}
	
	private void sortByLocation(List<IListContent> pItems)
	{
		Collections.sort(pItems, new Comparator<IListContent>()
		{	
			public int compare(IListContent lhs, IListContent rhs)
			{
				lhs = lhs.getItem();
				rhs = rhs.getItem();
				if (lhs instanceof Event && rhs instanceof Event)
				{
					return EventFilter.compareByLocation((Event)lhs, (Event)rhs);
				}
				else if (lhs instanceof Session && rhs instanceof Session)
				{
					return SessionFilter.compareByLocation((Session)lhs, (Session)rhs);
				}
				// For mixed kinds, events come first, then sessions, then the rest, which tie with
				// each other.
				if (lhs instanceof Event || rhs instanceof Event)
					return lhs instanceof Event ? -1 : 1;
				if (lhs instanceof Session || rhs instanceof Session)
					return lhs instanceof Session ? -1 : 1;
				return 0;
			}
		});
		
		for (IListContent l : pItems)
		{
			IListContent item = l.getItem();
			String section = null;
			// Events are grouped by stage and sessions by location; a missing value becomes an
			// empty header.
			if (item instanceof Event)
				section = ((Event)item).getStageTitle();
			else if (item instanceof Session)
				section = ((Session)item).getLocation();
			l.setSection(section != null ? section : "");
		}
	}
	
	private void sortByTime(List<IListContent> pItems)
	{
		Collections.sort(pItems, new Comparator<IListContent>()
		{	
			public int compare(IListContent lhs, IListContent rhs)
			{
				IListContent lhsItem = lhs.getItem();
				IListContent rhsItem = rhs.getItem();
				// Across kinds the order is events, then sessions, then anything else; for
				// example, a session compared with an event returns 1, which puts the event first.
				if (lhsItem instanceof Event)
				{
					if (rhsItem instanceof Event)
						return EventFilter.compareByTime((Event)lhsItem, (Event)rhsItem);
					else
						return -1;
				}
				else if (lhsItem instanceof Session)
				{
					if (rhsItem instanceof Session)
						return SessionFilter.compareByTime((Session)lhsItem, (Session)rhsItem);
					else
						return rhsItem instanceof Event ? 1 : -1;
				}
				else if (rhsItem instanceof Event || rhsItem instanceof Session)
					return 1;
				// Entries that are neither events nor sessions sort by their normalized display
				// title.
				return SortUtils.compareTextNormalized(lhs.getDisplayTitle(), rhs.getDisplayTitle());
			}
		});
		
		// The header is the formatted start day, so consecutive entries on the same day share one
		// section.
		for (IListContent l : pItems)
			l.setSection(getDay(l.getItem()));
	}

	/**
	 * Returns "" for content that is neither an event nor a session; the weekday name follows the
	 * device's default locale.
	 */
	private String getDay(IListContent item)
	{
		if (mDayFormat == null)
			mDayFormat = new SimpleDateFormat("EEE, dd.MM.yyyy");
		
		String day = "";
		
		if (item instanceof Event)
			day = mDayFormat.format(((Event)item).getParsedStartDate());
		
		if (item instanceof Session)
			day = mDayFormat.format(((Session)item).getParsedStartDate());

		return day;
	}
	
	/**
	 * Returns null when pApp is null; otherwise returns whatever ExhibitorFilter.sortBySpecial
	 * gives for the app's specials.
	 */
	public List<IListContent> sortExhibitorsBySpecial(List<IListContent> pExhibitors, MesseFrankfurtApp pApp)
	{
		List<IListContent> temp = null;
		
		if (pApp != null)
		{
			temp = ExhibitorFilter.sortBySpecial(pExhibitors, pApp.getDataModelManager().getSpecials());
		}

		return temp;
	}

}
