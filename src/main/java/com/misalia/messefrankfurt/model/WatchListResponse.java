/*
 * Holds a watch-list reply: an account id plus exhibitor and event key lists, which no code here
 * assigns.
 */
package com.misalia.messefrankfurt.model;

import java.util.List;

public class WatchListResponse
{
	private String accountId;
	private List<String> exhibitor;
	private List<String> event;

	public String getAccountId()
	{
		return accountId;
	}

	public List<String> getExhibitorKeyList()
	{
		return exhibitor;
	}

	public List<String> getEventKeyList()
	{
		return event;
	}
}
