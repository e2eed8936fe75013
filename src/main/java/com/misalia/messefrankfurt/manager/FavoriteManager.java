/*
 * Keeps the user's watch list in memory and on disk, one list per content type. Lists are read
 * lazily through getWatchList and cached until the configured fair changes. Every method that
 * changes a list writes that list back at once through storeWatchList, and pin and unpin changes
 * made with notify set go to the registered listeners. Content is first unwrapped to its inner
 * item, so a wrapper and the item it holds map to the same entry, by sync key and content type.
 * Taking a photo is a two-step exchange: createPhotoFile remembers the item and the file, and
 * onPictureTaken consumes them.
 */
package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The watch list: one list per content type ("Exhibitor", "Event", "Session", "Beacon"), each
 * stored as "watchlist_&lt;type&gt;.json" of the current fair. An entry holds the user's note,
 * photos, visit mark and appointments. Removed entries that the server knows stay, flagged as
 * deleted, until the next watch-list sync.
 */
public class FavoriteManager {

    /**
     * Formatted with the content type; the file is read and written through DataSyncManager
     * together with the current fair configuration.
     */
    private static final String FILE_NAME = "watchlist_%s.json";

    public interface OnWatchListChangeListener {
        /**
         * @param key   the sync key of the entry
         * @param added true when it was added, false when it was removed
         */
        void onWatchListChanged(String key, boolean added);
    }

    private final MesseFrankfurtApp mApp;
    /**
     * Lists read so far, keyed by content type. They belong to the fair in mFairId and are dropped
     * when another fair becomes current.
     */
    private final HashMap<String, WatchListItem.WatchList> mWatchLists = new HashMap<>();
    private final ArrayList<OnWatchListChangeListener> mListeners = new ArrayList<>();
    private String mFairId;
    /**
     * Set by createPhotoFile and cleared by onPictureTaken, so a camera result without a pending
     * photo is ignored.
     */
    private IListContent mPhotoItem;
    private File mPhotoFile;

    public FavoriteManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    // =============================================================================================
    // Lists
    // =============================================================================================

    /**
     * The stored list of the type, with its deleted entries; empty when nothing is stored.
     */
    public WatchListItem.WatchList getWatchList(String type) {
        FairConfiguration fairConfiguration = mApp.getFairConfiguration();
        String fairId = fairConfiguration != null ? fairConfiguration.getId() : null;
        // TextUtils.equals treats two nulls as equal, so running without a fair configuration
        // keeps the cache. Switching to another fair, or to none, drops every cached list so that
        // the new fair's files are read.
        if (!TextUtils.equals(fairId, mFairId)) {
            mWatchLists.clear();
            mFairId = fairId;
        }
        WatchListItem.WatchList watchList = mWatchLists.get(type);
        if (watchList == null) {
            // Nothing is cached yet, so the stored file is read. A null result gives a fresh empty
            // list, which is cached so later changes land in the same instance.
            watchList = DataSyncManager.restoreObject(mApp, String.format(FILE_NAME, type),
                    WatchListItem.WatchList.class, fairConfiguration);
            if (watchList == null) {
                watchList = new WatchListItem.WatchList();
            }
            mWatchLists.put(type, watchList);
        }
        return watchList;
    }

    public List<String> getWatchListKeys(String type) {
        return getWatchList(type).getKeys();
    }

    public void storeWatchList(String type) {
        DataSyncManager.storeObject(mApp, getWatchList(type), String.format(FILE_NAME, type),
                mApp.getFairConfiguration());
    }

    /**
     * Stores every list read so far.
     */
    public void storeWatchList() {
        // Iterates over a copy because storeWatchList(type) goes through getWatchList, which can
        // clear the map or add to it.
        for (String type : new ArrayList<>(mWatchLists.keySet())) {
            storeWatchList(type);
        }
    }

    public WatchListItem getWatchListItem(String id, String type) {
        if (id != null && type != null) {
            for (WatchListItem item : getWatchList(type)) {
                // Entries flagged as deleted stay in the list for the sync but count as absent
                // here, so isPinned and every lookup built on this one ignore them.
                if (id.equals(item.getId()) && !item.isDeleted()) {
                    return item;
                }
            }
        }
        return null;
    }

    public WatchListItem getWatchListItem(IListContent content) {
        content = unwrap(content);
        return content != null ? getWatchListItem(content.getSyncKey(), content.getContentType()) : null;
    }

    private static IListContent unwrap(IListContent content) {
        if (content == null) {
            return null;
        }
        IListContent item = content.getItem();
        return item != null ? item : content;
    }

    public boolean storeItem(WatchListItem item) {
        return addItem(item, -1, true);
    }

    /**
     * Puts the entry back at the position it had, without telling the listeners.
     */
    public boolean storeItem(WatchListItem item, int position) {
        return addItem(item, position, false);
    }

    private boolean addItem(WatchListItem item, int position, boolean notify) {
        if (item == null || TextUtils.isEmpty(item.getId()) || item.getContentType() == null) {
            return false;
        }
        String type = item.getContentType();
        WatchListItem.WatchList watchList = getWatchList(type);
        WatchListItem entry = null;
        // There is no break, so with duplicate ids the last match wins. Unlike getWatchListItem,
        // this loop also finds deleted entries.
        for (WatchListItem i : watchList) {
            if (item.getId().equals(i.getId())) {
                entry = i;
            }
        }
        // A live entry with the same id means the item is already pinned, so nothing changes and
        // false is returned.
        if (entry != null) {
            if (!entry.isDeleted()) {
                return false;
            }
            // the server still has it: the old entry comes back with its data
            entry.setDeleted(false);
            // Removed so that the re-add below puts it at the requested position instead of
            // leaving it where it was.
            watchList.remove(entry);
        } else {
            entry = item;
            // Marks an entry the server has not seen yet; removeItem drops such entries outright
            // instead of flagging them.
            entry.setInserted(true);
        }
        // Positions 0 to size insert; anything else, including the -1 from storeItem(item),
        // appends. With three entries, position 1 goes between the first and the second, and
        // position 5 goes last.
        if (position >= 0 && position <= watchList.size()) {
            watchList.add(position, entry);
        } else {
            watchList.add(entry);
        }
        storeWatchList(type);
        if (notify) {
            notifyListeners(entry.getId(), true);
        }
        return true;
    }

    /**
     * An entry not yet synced is dropped, one the server knows is flagged as deleted.
     *
     * @param notify whether the listeners are told
     */
    public boolean removeItem(String id, String type, boolean notify) {
        WatchListItem item = getWatchListItem(id, type);
        if (item == null) {
            return false;
        }
        // An inserted entry has nothing on the server to delete, so it is dropped. Otherwise the
        // flag keeps it until the next watch-list sync.
        if (item.isInserted()) {
            getWatchList(type).remove(item);
        } else {
            item.setDeleted(true);
        }
        storeWatchList(type);
        if (notify) {
            notifyListeners(id, false);
        }
        return true;
    }

    /**
     * Stores the list of the type in the order of the items; entries not among them follow.
     */
    public void reorderItems(List<IListContent> items, String type) {
        // Example: list [A, B, C, D] and items [C, A] give ordered [C, A]. Removing those leaves
        // [B, D], so the list becomes [C, A, B, D]. Items without a live entry, and repeats, are
        // skipped, and deleted entries keep their order among the rest.
        WatchListItem.WatchList watchList = getWatchList(type);
        WatchListItem.WatchList ordered = new WatchListItem.WatchList();
        for (IListContent content : items) {
            WatchListItem item = getWatchListItem(content);
            if (item != null && !ordered.contains(item)) {
                ordered.add(item);
            }
        }
        watchList.removeAll(ordered);
        ordered.addAll(watchList);
        // Cleared and refilled rather than replaced, so the instance cached in mWatchLists stays
        // the one that callers already hold.
        watchList.clear();
        watchList.addAll(ordered);
        storeWatchList(type);
    }

    // =============================================================================================
    // Item state
    // =============================================================================================

    public boolean isPinned(String id, String type) {
        return getWatchListItem(id, type) != null;
    }

    public boolean isPinned(IListContent content) {
        return getWatchListItem(content) != null;
    }

    /**
     * Returns false when nothing changed.
     */
    public boolean togglePinned(IListContent content) {
        content = unwrap(content);
        // Entries are keyed by the sync key, so content without one can be neither pinned nor
        // unpinned.
        if (content == null || TextUtils.isEmpty(content.getSyncKey())) {
            return false;
        }
        if (isPinned(content)) {
            return removeItem(content.getSyncKey(), content.getContentType(), true);
        }
        return addItem(new WatchListItem(content), -1, true);
    }

    public void setPinned(IListContent content, boolean pinned) {
        // Toggles only when the state differs, so passing the current state neither writes nor
        // notifies.
        if (content != null && isPinned(content) != pinned) {
            togglePinned(content);
        }
    }

    /**
     * A visit mark needs an entry, so an item not yet pinned is pinned.
     */
    public boolean toggleVisited(IListContent content) {
        setPinned(content, true);
        // Still null when pinning failed, for example because the content has no sync key.
        WatchListItem item = getWatchListItem(content);
        if (item == null) {
            return false;
        }
        // Flips the mark and writes the list. No listener is told, since only pinning and
        // unpinning notify.
        item.setVisited(!item.isVisited());
        storeWatchList(item.getContentType());
        return true;
    }

    public boolean isVisited(IListContent content) {
        WatchListItem item = getWatchListItem(content);
        return item != null && item.isVisited();
    }

    public String getNote(IListContent content) {
        WatchListItem item = getWatchListItem(content);
        return item != null ? item.getNote() : null;
    }

    public boolean isNote(IListContent content) {
        return !TextUtils.isEmpty(getNote(content));
    }

    public List<String> getPhotos(IListContent content) {
        WatchListItem item = getWatchListItem(content);
        return item != null ? item.getPhotos() : null;
    }

    public boolean isPhoto(IListContent content) {
        List<String> photos = getPhotos(content);
        return photos != null && photos.size() > 0;
    }

    public boolean hasData(IListContent content) {
        WatchListItem item = getWatchListItem(content);
        return item != null && item.hasData();
    }

    /**
     * The calendar entries made for the item, found by the "filter-reference: &lt;id&gt;" that ends
     * their description. Without calendar access the ones last found are returned.
     */
    public List<Appointment> getAppointments(IListContent content) {
        content = unwrap(content);
        // The calendar is searched by the content id, not by the sync key used for watch-list
        // entries.
        if (content == null || content.getId() == null) {
            return null;
        }
        WatchListItem item = getWatchListItem(content);
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.EVENT_LOCATION};
        String selection = CalendarContract.Events.DESCRIPTION + " LIKE ? AND "
                + CalendarContract.Events.DELETED + " = 0";
        // The wildcard is only at the front, so the description must end with the reference; for
        // id 42 the pattern is "%filter-reference: 42".
        String[] args = new String[]{"%" + String.format("%s: %s", "filter-reference", content.getId())};
        Cursor cursor = null;
        try {
            cursor = mApp.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    projection, selection, args, null);
        } catch (SecurityException e) {
            // no calendar permission
        }
        // There is no cursor after a refused query or a null result. The appointments cached on
        // the entry are returned instead, or null when the item is not pinned.
        if (cursor == null) {
            return item != null ? item.getAppointments() : null;
        }
        ArrayList<Appointment> appointments = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column indexes follow the projection order: id, start, end, time zone, location.
            appointments.add(new Appointment(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        if (item != null) {
            // Caches the result on the entry. It is not written here, only the next time the list
            // is stored.
            item.setAppointments(appointments);
        }
        return appointments;
    }

    public boolean isAppointment(IListContent content) {
        List<Appointment> appointments = getAppointments(content);
        return appointments != null && appointments.size() > 0;
    }

    // =============================================================================================
    // Photos
    // =============================================================================================

    /**
     * The file the camera writes the next photo of the item to.
     */
    public File createPhotoFile(IListContent content) {
        mPhotoItem = content;
        // The timestamp in the name keeps successive photos apart; only the last file requested is
        // remembered.
        mPhotoFile = new File(FileUtils.getDir(mApp, "photos"),
                String.format("IMG_%d.jpg", System.currentTimeMillis()));
        return mPhotoFile;
    }

    /**
     * Adds the photo taken to its item, or drops the file when none was taken.
     */
    public void onPictureTaken(int resultCode) {
        if (mPhotoFile == null) {
            return;
        }
        WatchListItem item = null;
        // A cancelled camera or an empty file counts as no photo. Otherwise the item is pinned
        // first, so that it has an entry to hold the photo path.
        if (resultCode == Activity.RESULT_OK && mPhotoFile.length() > 0) {
            setPinned(mPhotoItem, true);
            item = getWatchListItem(mPhotoItem);
        }
        if (item != null) {
            item.getPhotos().add(mPhotoFile.getAbsolutePath());
            storeWatchList(item.getContentType());
        } else {
            // Reached when no photo was taken or pinning failed, so the file does not stay in the
            // photo directory without an entry pointing to it.
            mPhotoFile.delete();
        }
        mPhotoItem = null;
        mPhotoFile = null;
    }

    // =============================================================================================
    // Listeners
    // =============================================================================================

    public void addOnWatchListChangeListener(OnWatchListChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnWatchListChangeListener(OnWatchListChangeListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(String key, boolean added) {
        // Iterates over a copy so that a listener may add or remove listeners from within its
        // callback.
        for (OnWatchListChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onWatchListChanged(key, added);
        }
    }
}
