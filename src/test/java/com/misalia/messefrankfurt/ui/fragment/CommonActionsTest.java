/*
 * Checks the per-item actions through the running app and the ExhibitorSteps helper. It covers the
 * favourite and visited marks, sharing, notes with sharing and deletion, photos from a camera app,
 * and calendar appointments for exhibitors and events. Each result is then checked on the details,
 * on the list row and through the list filter. The test plays the outside apps: Calendar is a
 * content provider backed by an in-memory SQLite table, saveInCalendar saves what an insert intent
 * proposes, and backFromCamera hands a capture result back through the activity's lifecycle.
 * Intents the app sends are taken from steps.sent and checked.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.SampleData;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/** the item actions favourite, appointment, note, photo, visited and share, on exhibitors and events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonActionsTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** The device's calendar: its events table, which the calendar app writes and others query. */
    public static class Calendar extends ContentProvider
    {
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate()
        {
            // create(null) gives an in-memory database, so each provider instance starts with an
            // empty table.
            mDatabase = SQLiteDatabase.create(null);
            // Column names match CalendarContract.Events, and deleted defaults to 0, so saved rows
            // count as not deleted.
            mDatabase.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER, "
                    + "eventTimezone TEXT, eventLocation TEXT, description TEXT, deleted INTEGER DEFAULT 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Ignores the uri and queries the one table with the caller's projection, selection
            // and sort order.
            return mDatabase.query("events", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Returns the given uri with the new row id appended.
            return ContentUris.withAppendedId(uri, mDatabase.insert("events", null, values));
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** The calendar app saves the event that an insert intent proposes. */
    private static long saveInCalendar(Intent insert)
    {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, insert.getStringExtra(CalendarContract.Events.TITLE));
        values.put(CalendarContract.Events.DESCRIPTION, insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        values.put(CalendarContract.Events.EVENT_LOCATION, insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin time comes from the intent, or a fixed fallback when the intent carries none;
        // no end time is stored.
        values.put(CalendarContract.Events.DTSTART, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1805187600000L));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");
        // Inserts at the intent's data uri through the content resolver, which reaches Calendar
        // once it is registered for that authority, and returns the new row id.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(insert.getData(), values));
    }

    /** The camera app covered the activity, which gets its result and resumes as on a device. */
    private static void backFromCamera(Activity activity, Intent capture, int result) throws Exception
    {
        // The activity is paused first, so the result arrives while it is not resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(capture, result, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // onPostResume is protected and callActivityOnResume does not call it, so reflection runs
        // it to finish the resume.
        Method postResume = Activity.class.getDeclaredMethod("onPostResume");
        postResume.setAccessible(true);
        postResume.invoke(activity);
    }

    /**
     * Whether the view with this id on the current screen is activated, which is how the action
     * icons show their state.
     */
    private static boolean activated(ExhibitorSteps steps, int id)
    {
        return steps.main.findViewById(id).isActivated();
    }

    @Test
    public void favouriteVisitedNoteAndShareMarkTheRowAndFilterTheList() throws Exception
    {
        // Quillbrook without a logo
        String exhibitors = SampleData.read("apparel2027/exhibitors.json");
        // Asserting that the exact text exists first means the replace below cannot silently leave
        // the logo in.
        assertTrue(exhibitors.contains("\"logo\": \"quillbrook.png\","));
        host = new AppHost(new FairServer(AppHost.dataWith("apparel2027/exhibitors.json", exhibitors.replace("\"logo\": \"quillbrook.png\",", ""))));
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        host.screenshot("exhibitor_details_without_logo");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, steps.fragment().getView(), "Quillbrook Knitwear");
        steps.tap("Favourite");
        assertTrue(activated(steps, R.id.favoriteStar));
        steps.tap("Visited");
        assertTrue(activated(steps, R.id.visitedImage));

        steps.tap("Share");
        Intent share = steps.sent().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the first 41 characters are compared: the 19-character name, two newlines, the
        // 19-character hall and booth, and one newline.
        assertEquals("Quillbrook Knitwear\n\nHall 3.0, Booth B10\n", share.getStringExtra(Intent.EXTRA_TEXT).substring(0, 41));

        // The note: an empty one can't be shared
        steps.tap("Note");
        assertTrue(steps.fragment() instanceof NoteDetailsFragment);
        shadowOf(steps.main).clickMenuItem(R.id.options_share_trends);
        assertEquals("Sharing failed, please try again", ShadowToast.getTextOfLatestToast());
        ((EditText) steps.main.findViewById(R.id.editNote)).setText("Ask for merino samples");
        // Once the note has text, sharing sends it prefixed with the exhibitor's name.
        shadowOf(steps.main).clickMenuItem(R.id.options_share_trends);
        assertEquals("Note on Quillbrook Knitwear:\nAsk for merino samples", steps.sent().getStringExtra(Intent.EXTRA_TEXT));
        steps.main.onBackPressed();
        steps.settle();
        // Back on the details, the note's text shows.
        assertTrue(steps.texts().contains("Ask for merino samples"));
        host.screenshot("common_actions_details");

        // The row shows the marks, and the filter finds them
        steps.main.onBackPressed();
        assertTrue(steps.waitFor(() -> steps.fragment() instanceof ExhibitorListFragment && !steps.rows().isEmpty()));
        // The fourth laid-out row, which the checks below expect to be Quillbrook's.
        View row = steps.list().getChildAt(3);
        assertTrue(row.findViewById(R.id.favoriteStar).isActivated());
        assertTrue(row.findViewById(R.id.noteTag).isShown());
        assertTrue(row.findViewById(R.id.visitedTag).isShown());
        // No photo was taken, so the photo tag stays hidden.
        assertFalse(row.findViewById(R.id.photoTag).isShown());
        host.screenshot("common_actions_row");
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Note");
        steps.tap("Apply");
        // Filtering by Note leaves only the exhibitor that has a note.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Quillbrook Knitwear"))));

        // Deleting the note empties it
        steps.tap("Quillbrook Knitwear");
        // Tapping the note's text opens the note, which holds the delete option.
        steps.tap("Ask for merino samples");
        shadowOf(steps.main).clickMenuItem(R.id.options_delete);
        steps.settle();
        assertTrue(steps.fragment() instanceof ExhibitorDetailsFragment);
        // After the deletion the details hide the notes area, and the manager no longer reports a
        // note.
        assertFalse(steps.main.findViewById(R.id.notesLayout).isShown());
        assertFalse(((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getFavoriteManager().isNote(((ExhibitorDetailsFragment) steps.fragment()).getExhibitor()));
    }

    @Test
    public void aPhotoIsTakenIntoTheItemsFileAndShownInTheGrid() throws Exception
    {
        host = new AppHost();
        // A camera package answering ACTION_IMAGE_CAPTURE, so the capture intent has an app to go
        // to.
        ExhibitorSteps.install("org.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        // The permission is denied after start, so the first Photo tap must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        steps.openList();
        steps.tap("Lumivane Textiles");

        // Without the camera permission it is asked for first
        steps.tap("Photo");
        Intent ask = steps.sent();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // The request is the only intent sent; no capture intent goes out before the answer.
        assertNull(steps.sent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(steps.main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the granted answer to the activity, which then sends the capture intent.
        steps.main.onRequestPermissionsResult(shadowOf(steps.main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = steps.sent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera is left without a picture: nothing is kept
        backFromCamera(steps.main, capture, Activity.RESULT_CANCELED);
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // A cancelled capture leaves no photo on the exhibitor.
        assertFalse(app.getFavoriteManager().isPhoto(((ExhibitorDetailsFragment) steps.fragment()).getExhibitor()));

        steps.tap("Photo");
        capture = steps.sent();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content uri rather than a file path, so the picture is written to the
        // file named by its last segment in the app's photos directory.
        assertEquals("content", output.getScheme());
        // The camera writes the picture into the file behind the content address
        Files.copy(Paths.get("stubs/server/data/files/images/product.png"), new File(FileUtils.getDir(app, "photos"), output.getLastPathSegment()).toPath());
        backFromCamera(steps.main, capture, Activity.RESULT_OK);
        steps.settle();
        // The stored photo is a file path, and the file holds the copied picture.
        String photo = app.getFavoriteManager().getPhotos(((ExhibitorDetailsFragment) steps.fragment()).getExhibitor()).get(0);
        assertTrue(new File(photo).length() > 0);
        RecyclerView grid = steps.main.findViewById(R.id.photosGrid);
        assertTrue(grid.isShown());
        // The photo and a camera cell
        assertEquals(2, grid.getAdapter().getItemCount());
        host.screenshot("common_actions_photo");

        // The first cell opens the photo, titled with the exhibitor's name.
        grid.getChildAt(0).performClick();
        steps.settle();
        assertTrue(steps.fragment() instanceof PhotoDetailsFragment);
        assertTrue(steps.texts().contains("Lumivane Textiles"));

        steps.main.onBackPressed();
        // Two backs lead from the photo through the details to the list.
        steps.main.onBackPressed();
        steps.main.findViewById(R.id.filter_border).performClick();
        // The Photo option sits lower in the filter list, so the list is scrolled down first.
        steps.scrollDown(R.id.filterList);
        steps.tap("Photo");
        steps.tap("Apply");
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Lumivane Textiles"))));
    }

    @Test
    public void appointmentsOfExhibitorsAndEventsAreMadeAndFoundInTheCalendar() throws Exception
    {
        host = new AppHost();
        // Registers Calendar under the calendar authority, so both the test's insert and the app's
        // queries reach it.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Tesserine Prints");
        steps.tap("Appointment");
        Intent insert = steps.sent();
        // An edit intent on the events uri, carrying the title, location and description as
        // extras.
        assertEquals(Intent.ACTION_EDIT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Tesserine Prints", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall 4.1, Booth C05", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The description ends with a reference line that carries the exhibitor's id.
        assertTrue(insert.getStringExtra(CalendarContract.Events.DESCRIPTION).endsWith("\n\n---\n\nfilter-reference: ex-tesserine"));
        saveInCalendar(insert);

        // Found in the calendar: marked on the details, the row and by the filter
        steps.main.onBackPressed();
        steps.tap("Tesserine Prints");
        // Reopened, the details mark the appointment found in the calendar.
        assertTrue(activated(steps, R.id.appointmentImage));
        steps.main.onBackPressed();
        assertTrue(steps.waitFor(() -> steps.fragment() instanceof ExhibitorListFragment && !steps.rows().isEmpty()));
        // The fifth laid-out row, expected to be Tesserine's.
        assertTrue(steps.list().getChildAt(4).findViewById(R.id.appointmentTag).isShown());
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.scrollDown(R.id.filterList);
        steps.tap("Appointment");
        steps.tap("Apply");
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Tesserine Prints"))));

        // An event: the first appointment proposes its times, a second tap opens the one made
        steps.main.onBackPressed();
        steps.settle();
        RecyclerView tiles = steps.main.findViewById(R.id.dashboard_view);
        // Looks through the laid-out dashboard tiles for the one keyed events and clicks it.
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            DashboardRecyclerViewAdapter.DashboardViewHolder tile = (DashboardRecyclerViewAdapter.DashboardViewHolder) tiles.getChildViewHolder(tiles.getChildAt(i));
            if ("events".equals(tile.mItem.getKey()))
            {
                tile.mView.performClick();
            }
        }
        steps.tap("Knitwear Innovations");
        assertTrue(steps.fragment() instanceof EventDetailsFragment);
        host.screenshot("event_details_without_image");
        ExhibitorDetailsFragmentTest.assertBarAboveContent(host, steps.fragment().getView(), "Knitwear Innovations");
        steps.tap("Appointment");
        insert = steps.sent();
        assertEquals("Knitwear Innovations", insert.getStringExtra(CalendarContract.Events.TITLE));
        // For an event the intent proposes a begin time, which saveInCalendar keeps.
        assertTrue(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
        // The row id is kept for checking the view intent later.
        long saved = saveInCalendar(insert);
        steps.main.onBackPressed();
        steps.tap("Knitwear Innovations");
        // With the appointment saved, the details show the appointments area.
        assertTrue(steps.main.findViewById(R.id.appointmentsLayout).isShown());
        steps.tap("Appointment");
        Intent view = steps.sent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The second tap views the saved event: the events uri with the row id that insert
        // returned.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, saved), view.getData());
    }
}
