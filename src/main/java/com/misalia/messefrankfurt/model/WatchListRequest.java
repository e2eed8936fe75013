/*
 * Builds a watch-list change request that holds an account name, a password and, for each content
 * type, the keys to insert or delete. Only "Exhibitor" and "Event" have slots.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class WatchListRequest
{
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;

    /**
     * Keys for one content type; each list stays null until a key is added for that action.
     */
    private static class Type
    {
        private Type()
        {
        }

        private Type(String pKey)
        {
            this.exhibitionKey = pKey;
        }

        private String exhibitionKey;
        private List<String> insert;
        private List<String> delete;
    }

    private Type exhibitor = new Type();
    private Type event;
    
    private String name;
    private String password;

    public WatchListRequest(String pKey)
    {
        super();
        // Only the event slot carries the exhibition key; the exhibitor slot has none.
        event = new Type(pKey);
    }

    public void setName(String pName)
    {
        name = pName;
    }

    public void setPassword(String pPassword)
    {
        password = pPassword;
    }

    /**
     * Keys for other types, or for actions other than ACTION_INSERT and ACTION_DELETE, are dropped
     * without notice; a repeated key is appended again.
     */
    public void addKey(String pKey, String pType, int pAction)
    {
        Type forType = null;

        if ("Exhibitor".equals(pType))
            forType = exhibitor;
        else if ("Event".equals(pType))
            forType = event;

        if (forType != null)
        {
            if (ACTION_INSERT == pAction)
            {
                if (forType.insert == null)
                    forType.insert = new ArrayList<String>();
                forType.insert.add(pKey);
            }
            else if (ACTION_DELETE == pAction)
            {
                if (forType.delete == null)
                    forType.delete = new ArrayList<String>();
                forType.delete.add(pKey);
            }
        }
    }
}
