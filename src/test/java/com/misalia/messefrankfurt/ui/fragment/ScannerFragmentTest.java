package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J30: the scanner decodes a camera frame: ticket, vCard or MeCard, link, or an unsupported code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerFragmentTest
{
    /** The host's contacts store, as far as the app uses it: raw contacts and their data rows. */
    public static class Contacts extends ContentProvider
    {
        SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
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
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        host = new AppHost();
        AppHost.grantPermissions();
    }

    @After
    public void stop()
    {
        CameraManager.setFrame(null);
        host.stop();
    }

    private void tapTile(String title)
    {
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            if (AppHost.texts(tiles.getChildAt(i)).contains(title))
            {
                tiles.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No tile " + title);
    }

    private static Bitmap qr(String text) throws Exception
    {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
        {
            for (int x = 0; x < 300; x++)
            {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void probe() throws Exception
    {
        host.startAtDashboard();
        tapTile("Scanner");
        host.runUntil(() -> false, 1000);
        System.out.println("SCAN " + AppHost.texts(host.topView()));
        host.screenshot("scan_probe_1");
        if (host.dialog() != null) host.dialog().dismiss();
        CameraManager.setFrame(qr("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nFN:Jane Doe\nORG:Brightloom\nTEL:+1 202 555 0199\nEMAIL:jane@example.com\nEND:VCARD"));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        host.runUntil(() -> false, 1500);
        System.out.println("SCAN " + AppHost.texts(host.topView()));
        host.screenshot("scan_probe_2");
        host.activity.findViewById(R.id.ok_button).performClick();
        host.runUntil(() -> false, 500);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Cursor c = contacts.db.rawQuery("SELECT raw_contact_id, mimetype, data1 FROM data", null);
        while (c.moveToNext()) System.out.println("ROW " + c.getLong(0) + " " + c.getString(1) + " " + c.getString(2));
    }
}
