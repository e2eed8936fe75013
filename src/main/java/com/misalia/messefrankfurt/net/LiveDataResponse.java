/*
 * Parses a live-data HTTP response into lists of JSON elements to insert and to delete, together
 * with the server time from the Date header. A full response is one object, read as an ElementList
 * into the insert list. A changes response is an array of messages, each split by its "method"
 * field. fromResponse picks the mode from the originating request through RequestFactory and
 * returns a filled object or null; readResponse can also be called directly on a Reader or a
 * Response.
 */
package com.misalia.messefrankfurt.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Response;

public class LiveDataResponse
{
    public static final String METHOD_CREATE = "create";
    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_DELETE = "delete";

    /**
     * Server time of the response, parsed from the HTTP Date header and set before parsing starts.
     */
    private long timestamp;
    private ElementList deleteList;
    private ElementList insertList;
    
    public LiveDataResponse()
    {
        super();
    }
    
    /**
     * pChanges chooses between the message-array format and the single-object format; the result
     * is false when the JSON yields nothing.
     */
    public boolean readResponse(Reader pReader, long pTimestamp, boolean pChanges)
    {
        timestamp = pTimestamp;
        if (pChanges)
            return readChangesList(pReader);
        else
            return readInsertList(pReader);
    }

    
    public boolean readResponse(Response pResponse, boolean pChanges)
    {
        if (pResponse != null && pResponse.isSuccessful())
        {
            Reader reader = null;
            try
            {
                timestamp = GsonUtils.getInstance().parseGMTDateTime(pResponse.header("Date"));
                // The body stream is closed in the finally block whether or not parsing succeeds.
                reader = pResponse.body().charStream();
                if (pChanges)
                    readChangesList(reader);
                else
                    readInsertList(reader);
                return true;
            }
            catch (ClassCastException e)
            {
                // Only ClassCastException is handled here; other runtime exceptions reach the
                // caller after the reader is closed.
                e.printStackTrace();
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Leaves deleteList as it was, so after a first full read getDeleteList returns null.
     */
    private boolean readInsertList(Reader pReader)
    {
        insertList = GsonUtils.getInstance().fromJson(pReader, ElementList.class);
        return insertList != null;
    }


    /**
     * Both lists are recreated on each read; an empty array returns true with two empty lists.
     */
    private boolean readChangesList(Reader pReader)
    {
        boolean read = false;
        JsonArray array = GsonUtils.getInstance().fromJson(pReader, JsonArray.class);
        if (array != null)
        {
            read = true;
            insertList = new ElementList();
            deleteList = new ElementList();
            for (int i = 0; i < array.size(); i++)
            {
                addChangeMessage(array.get(i));
            }
            
        }
        
        return read;
    }

    private void addChangeMessage(JsonElement pMessage)
    {
        String method = GsonUtils.getInstance().getString(pMessage, "method");
        JsonElement data = GsonUtils.getInstance().getElement(pMessage, "data");
        // create, update and any other or missing method count as inserts, and insert messages
        // without data are skipped.
        if (METHOD_DELETE.equals(method))
        {
            // Deletions keep the full message, not only its data
            deleteList.add(pMessage);
        }
        else
        {
            if (data != null)
                insertList.add(data);
        }
    }

    public ElementList getDeleteList()
    {
        return deleteList;
    }

    public ElementList getInsertList()
    {
        return insertList;
    }

    /**
     * Returns null for a null or unsuccessful response, for a body that parses to nothing, or when
     * a ClassCastException occurs.
     */
    public static LiveDataResponse fromResponse(Response pResponse)
    {
        Reader reader = null;
        LiveDataResponse response = null;

        if (pResponse != null && pResponse.isSuccessful())
        {
            try
            {
                boolean changes = RequestFactory.isChangesRequest(pResponse.request());
                long time = GsonUtils.getInstance().parseGMTDateTime(pResponse.header("Date"));
                reader = pResponse.body().charStream();

                response = new LiveDataResponse();
                if (response.readResponse(reader, time, changes))
                {
                    return response;
                }
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }    
        }
        
        return null;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

}
