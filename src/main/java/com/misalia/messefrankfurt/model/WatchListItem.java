/*
 * Represents one saved watch-list entry: its sync key, title, subtitle and content type, plus the
 * user's note, visited flag, photos and appointments. Insert and delete flags mark pending local
 * changes. An entry can link to live content through a transient field, which setItem fills and
 * which the exhibitor accessors and the sort string read. The nested WatchList holds entries,
 * returns the keys of entries not marked deleted, and reconciles itself with a key list received
 * for one content type.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WatchListItem extends AbstractBaseModel implements IExhibitor
{
	private String displayTitle;
	private String subTitle;
	private String type;
	private String id;
	
	private String note;
	private boolean visited;
	private boolean deleted;
	private boolean inserted;

	private List<String> photos;
	
	private ArrayList<Appointment> appointments;
	/**
	 * Transient, so serialization skips it; after a reload it stays null until setItem is called
	 * again.
	 */
	private transient IListContent item;
	
	
	public static class WatchList extends ArrayList<WatchListItem>
	{
		public WatchList()
		{
			super();
		}

		public WatchList(WatchList pList)
		{
			super(pList);
		}
		
		public List<String> getKeys()
		{
			List<String> keys = new ArrayList<String>();
			for(WatchListItem i : this)
			{
				if (!i.isDeleted())
					keys.add(i.getId());
			}

			return keys;
		}
		
		/**
		 * For example, entries [A, B deleted, C inserted] and keys [A, B, D] keep A and B with
		 * both flags cleared, drop C, and append a placeholder for D holding only its id and
		 * pType. Entries with a null id are dropped, empty keys are skipped, and a null pKeys
		 * changes nothing.
		 */
		public void syncronizeByKeys(List<String> pKeys, String pType)
		{
			if (pKeys != null)
			{
				for(Iterator<WatchListItem> i = iterator(); i.hasNext();)
				{
					WatchListItem item = i.next();

					if (item.getId() != null && pKeys.contains(item.getId()))
					{
						item.setDeleted(false);
						item.setInserted(false);
					}
					else
						i.remove();
				}
				
				for (String k : pKeys)
				{
					// containsId scans the whole list, so this pass costs the number of entries
					// times the number of keys.
					if (!TextUtils.isEmpty(k) && !containsId(k))
					{
						WatchListItem item = new WatchListItem(k, null, null, pType);
						add(item);
					}
				}
			}
		}
		
		public boolean containsId(String pId)
		{
			boolean contains = false;
			
			if (pId != null)
			{
				for (WatchListItem w : this)
				{
					if (pId.equals(w.getId()))
					{
						contains = true;
						break;
					}
				}
			}
			return contains;
		}
	}
	
	public WatchListItem(String pId, String pDisplayName, String pDisplaySubtitle, String pType)
	{
		super();
		id = pId;
		displayTitle = pDisplayName;
		subTitle = pDisplaySubtitle;
		type = pType;
	}

	public WatchListItem(IListContent pItem)
	{
		super();
		setItem(pItem);
	}
	
	public void setItem(IListContent pItem)
	{
		// Stores the unwrapped content, so a wrapper passed in resolves to what it holds; a null
		// argument clears the link but keeps the fields copied earlier.
		item = pItem != null ? pItem.getItem() : null;
		if (item != null)
		{
			id = item.getSyncKey();
			displayTitle = item.getDisplayTitle();
			subTitle = item.getDisplaySubTitle();
			type = item.getContentType();
		}
	}
	
	public String getSortString()
	{
		if (item != null)
			return item.getSortString();
		return super.getSortString();
	}

	
	public String getDisplayTitle()
	{
		return displayTitle;
	}

	public String getId()
	{
		return id;
	}

	public String getContentType()
	{
		return type;
	}

	public String getDisplaySubTitle()
	{
		return subTitle;
	}

	public IListContent getItem()
	{
		return item;
	}

	public List<String> getHalls()
	{
		if (item instanceof Exhibitor)
		{
			return ((Exhibitor)item).getHalls();	
		}
		// Non-exhibitors get an empty list here but null from getCountryISO3 and getSpecials.
		return Collections.emptyList();
	}
	
	public String getCountryISO3()
	{
		if (item instanceof Exhibitor)
		{
			return ((Exhibitor)item).getCountryISO3();
		}
		
		return null;
	}
	
	public List<String> getSpecials()
	{
		if (item instanceof Exhibitor)
		{
			return ((Exhibitor)item).getSpecials();
		}
		
		return null;
	}

	public void setContentType(String pType)
	{
		type = pType;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public boolean isInserted()
	{
		return inserted;
	}

	/**
	 * Deleted and inserted exclude each other: setting one true clears the other, while setting
	 * one false leaves the other unchanged.
	 */
	public void setDeleted(boolean pDeleted)
	{
		deleted = pDeleted;
		if (deleted)
			inserted = false;
	}

	public void setInserted(boolean pInserted)
	{
		inserted = pInserted;
		if (inserted)
			deleted = false;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean pVisited)
	{
		visited = pVisited;
	}

	public void setNote(String pNote)
	{
		note = pNote;
	}

	public String getNote()
	{
		return note;
	}
	
	public boolean hasData()
	{
		// True when there is a non-empty note, at least one appointment or photo, or the visited
		// flag is set.
		return (!TextUtils.isEmpty(note) || (appointments != null && appointments.size() > 0) || visited || (photos != null && photos.size()>0));
	}

	public List<String> getPhotos()
	{
		// Created on demand so callers can add photos straight to the returned list.
		if (photos == null)
			photos = new ArrayList<String>();
		return photos;
	}

	public void setAppointments(ArrayList<Appointment> pAppointments)
	{
		appointments = pAppointments;
	}

	public ArrayList<Appointment> getAppointments()
	{
		return appointments;
	}
}
