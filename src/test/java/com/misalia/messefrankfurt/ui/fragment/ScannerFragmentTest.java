/*
 * Robolectric tests for the scanner screen, fed with camera frames that hold QR codes. Contacts is
 * an in-memory SQLite provider registered under the contacts authority before the host starts, so
 * every contact the app saves lands in its two tables; contactRows reads them back as text.
 * openScanner reaches the viewfinder, see() places a QR bitmap in CameraManager and gives the
 * scanner time to decode it, and tap() presses a result button. Because CameraManager keeps the
 * frame until it is replaced, the tests clear it before pressing buttons and again in stop(). The
 * three tests cover a ticket that needs a login, a vCard added then a MeCard merged into it, the
 * camera permission, an unsupported code and a link.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static com.misalia.messefrankfurt.ui.fragment.NearTabsFragmentTest.passes;
import static com.misalia.messefrankfurt.ui.fragment.NearTabsFragmentTest.tapButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** the scanner decodes a camera frame: ticket, vCard or MeCard, link, or an unsupported code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerFragmentTest
{
    /** The host's contacts store, as far as the app uses it: raw contacts and their data rows. */
    public static class Contacts extends ContentProvider
    {
        /**
         * Package-visible so the test can query the saved rows directly and close the database
         * after each test.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            // A null path makes SQLite open an in-memory database, so each test starts with empty
            // tables.
            db = SQLiteDatabase.create(null);
            // Only the columns the app writes are declared; data4 is where ContactsContract keeps
            // an organisation's title.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The table is picked by the URI's last segment, so a URI ending in raw_contacts or
            // data reaches the table of that name; there is no grouping or having clause.
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Returns the URI with the new row id appended; the first raw contact gets id 1, which
            // is why every expected row starts "1:". If the insert fails, db.insert gives -1, and
            // that is what gets appended.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }
    }

    private AppHost host;
    private Contacts contacts;

    @Before
    public void start() throws Exception
    {
        // Registered before the host starts, so the app's contact writes through
        // ContactsContract.AUTHORITY reach this provider.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        host = new AppHost();
        AppHost.grantPermissions();
    }

    @After
    public void stop()
    {
        // The frame is static state in CameraManager; clearing it keeps a code from carrying over
        // into the next test.
        CameraManager.setFrame(null);
        contacts.db.close();
        host.stop();
    }

    private static Bitmap qr(String text) throws Exception
    {
        // Encodes the text into a 300 by 300 module matrix, where true marks a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
        {
            for (int x = 0; x < 300; x++)
            {
                // Dark modules become black pixels and light ones white, the contrast the decoder
                // needs.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private Fragment top()
    {
        List<Fragment> fragments = ((MainActivity) host.activity).getSupportFragmentManager().getFragments();
        // The last fragment the manager lists is taken as the one on top.
        return fragments.get(fragments.size() - 1);
    }

    private List<String> shown()
    {
        return AppHost.texts(host.topView());
    }

    /** From the dashboard's tile to the scanner, past its one-off tip. */
    private void openScanner() throws Exception
    {
        host.startAtDashboard();
        NearTabsFragmentTest.tapTile(host, "Scanner");
        // Waits for both the viewfinder and the scanner's tip dialog, which is then dismissed.
        assertTrue(host.runUntil(() -> host.activity.findViewById(R.id.viewfinder_view) != null && host.dialog() != null, 3000));
        host.dialog().dismiss();
    }

    /** The camera sees the code, and the scanner has its time to look at the frame. */
    private void see(String code) throws Exception
    {
        // The frame stays in the camera until replaced, so callers clear it before tapping a
        // result button, or the same code would be read again.
        CameraManager.setFrame(qr(code));
        passes(Duration.ofMillis(200));
        host.runUntil(() -> false, 300);
    }

    private void tap(int id) throws Exception
    {
        host.activity.findViewById(id).performClick();
        host.runUntil(() -> false, 300);
    }

    /** The contacts as "raw contact: mime type's last part = value" rows, an organisation's title after a "/". */
    private List<String> contactRows()
    {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = contacts.db.rawQuery("SELECT raw_contact_id, mimetype, data1, data4 FROM data ORDER BY _id", null))
        {
            while (cursor.moveToNext())
            {
                String type = cursor.getString(1);
                // Builds one row per data row in insert order. For example, raw contact 1 with
                // mimetype vnd.android.cursor.item/phone_v2 becomes "1: phone_v2 = " plus data1;
                // organisation rows append " / " and their title from data4.
                rows.add(cursor.getLong(0) + ": " + type.substring(type.lastIndexOf('/') + 1) + " = " + cursor.getString(2)
                        + (type.endsWith("organization") ? " / " + cursor.getString(3) : ""));
            }
        }
        return rows;
    }

    @Test
    public void aTicketLeadsToMyAccountAndOnceLoggedInToItsHolder() throws Exception
    {
        openScanner();
        // Scanned while logged out, a ticket sends the user to My account first.
        see("2027000101");
        assertTrue(host.runUntil(() -> top() instanceof MyAccountFragment, 3000));
        host.activity.findViewById(R.id.accountStartLoginButton).performClick();
        assertTrue(shown().contains("Log in to see the contact data of scanned tickets."));
        ((EditText) host.activity.findViewById(R.id.editAccountUser)).setText("visitor@example.com");
        ((EditText) host.activity.findViewById(R.id.editAccountPassword)).setText("secret");
        host.activity.findViewById(R.id.accountLoginButton).performClick();
        // After the login the app returns to the scanner and shows the holder's contact with its
        // add button.
        assertTrue(host.runUntil(() -> top() instanceof ScannerFragment && shown().contains("Add contact"), 10000));
        host.screenshot("scanner_ticket");
        assertTrue(shown().toString(), shown().contains("Head of Buying Hanna Verlind\n+1 202 555 0141\nhanna.verlind@example.com\nBrightloom Retail"));

        // Cleared before the tap so the ticket is not scanned again while the contact is saved.
        CameraManager.setFrame(null);
        tap(R.id.ok_button);
        assertEquals("The contact was saved.", ShadowToast.getTextOfLatestToast());
        // All five data rows share raw contact 1; the postal address keeps its line breaks, and
        // the organisation row holds company then title.
        assertEquals(List.of("1: name = Hanna Verlind", "1: phone_v2 = +1 202 555 0141", "1: email_v2 = hanna.verlind@example.com",
                "1: postal-address_v2 = Weaver Lane 12\n10115 Elmsbrook\nGermany", "1: organization = Brightloom Retail / Head of Buying"), contactRows());

        // a ticket the server does not know
        see("2027000999");
        // Still logged in, an unknown ticket gives a not-found message instead of a contact.
        assertTrue(host.runUntil(() -> shown().contains("No contact was found for this ticket."), 10000));
    }

    @Test
    public void aBusinessCardIsAddedAndTheSamePersonsCardMerged() throws Exception
    {
        openScanner();
        see("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nFN:Jane Doe\nTITLE:Buyer\nTEL:+1 202 555 0199\nEMAIL:jane@example.com\nEND:VCARD");
        // The vCard's title is shown before the name, then phone and email.
        assertTrue(shown().toString(), shown().containsAll(List.of("Add contact", "Buyer Jane Doe\n+1 202 555 0199\njane@example.com", "Add")));
        CameraManager.setFrame(null);
        tap(R.id.ok_button);

        // Same name and email as the saved vCard but a new phone, so the app offers to merge
        // instead of adding.
        see("MECARD:N:Doe,Jane;TEL:+1 202 555 0177;EMAIL:jane@example.com;;");
        host.screenshot("scanner_merge");
        assertTrue(shown().toString(), shown().containsAll(List.of("This contact already exists", "New contact", "Merge")));
        CameraManager.setFrame(null);
        tap(R.id.merge_button);
        assertEquals("The contact was saved.", ShadowToast.getTextOfLatestToast());
        // The merge adds only the new phone, to raw contact 1, after the existing rows. The
        // organisation row reads "null" for the company because the vCard gave only a title.
        assertEquals(List.of("1: name = Jane Doe", "1: phone_v2 = +1 202 555 0199", "1: email_v2 = jane@example.com",
                "1: organization = null / Buyer", "1: phone_v2 = +1 202 555 0177"), contactRows());
    }

    @Test
    public void aLinkIsOpenedAndOtherCodesAreNotSupported() throws Exception
    {
        // without the camera permission, declined, there is no scanner
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.startAtDashboard();
        NearTabsFragmentTest.tapTile(host, "Scanner");
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        assertTrue(shown().contains("Camera access"));
        // Declining the permission prompt leaves the scanner unopened and the dashboard on top.
        tapButton(host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(() -> false, 300);
        assertTrue(top() instanceof DashboardFragment);

        // asked again, the permission is granted
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A browser activity for https VIEW intents is registered so the scanned link has an app
        // to open it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        NearTabsFragmentTest.tapTile(host, "Scanner");
        assertTrue(host.runUntil(() -> host.dialog() != null, 3000));
        tapButton(host.dialog(), DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> false, 300);
        // The app asked for the camera permission alone.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow only records the request, so the granted result is handed to the activity
        // directly.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> host.activity.findViewById(R.id.viewfinder_view) != null && host.dialog() != null, 3000));
        host.dialog().dismiss();

        see("hello fair");
        // Plain text that is neither ticket, card nor link only raises a toast.
        assertEquals("This code is not supported", ShadowToast.getTextOfLatestToast());

        // the scanner looks on
        see("https://www.example.com/appareldays");
        assertTrue(shown().toString(), shown().containsAll(List.of("Open link", "https://www.example.com/appareldays")));
        host.activity.findViewById(R.id.ok_button).performClick();
        // The link button must have started a VIEW intent carrying the scanned address.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.example.com/appareldays"), web.getData());
    }
}
