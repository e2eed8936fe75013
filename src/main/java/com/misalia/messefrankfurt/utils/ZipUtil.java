/*
 * Writes a zip archive one entry at a time. The constructor opens an output stream on the given
 * file, addFile and addStream each write one entry, and close finishes the archive. All add
 * methods share the single ZipOutputStream field. Once close has run, or if opening failed, that
 * field is null and addFile and addStream return false without writing. addWatchListItem builds
 * entry paths under a proposition and item-title folder, adding numbered photos first and then an
 * optional note. Errors are printed rather than thrown, so callers learn of failure only through
 * return values and counts.
 */
package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.model.WatchListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    /**
     * Size in bytes of both the copy buffer and the buffered input wrapper.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Null until create succeeds and again after close; every add method checks it before writing.
     */
    private ZipOutputStream zip;

    public ZipUtil(File newZip)
    {
        create(newZip);
    }

    public void create(File newZip)
    {
        try
        {
            // The boolean result is ignored; if the file already exists, FileOutputStream
            // truncates it, so the archive always starts empty.
            newZip.createNewFile();
            FileOutputStream outStream = new FileOutputStream(newZip);
            zip = new ZipOutputStream(new BufferedOutputStream(outStream));
        }
        catch (Exception ex)
        {
            // On failure zip keeps its previous value, null for a new instance, so later adds
            // return false.
            ex.printStackTrace();
        }
    }

    public void close()
    {
        try
        {
            if (zip != null)
            {
                // Closing writes the zip central directory, without which the archive cannot be
                // read; nulling the field makes a second close a no-op and blocks further adds.
                zip.close();
                zip = null;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean addFile(File fileToAdd, String fileName)
    {
        try
        {
            if (zip != null && fileToAdd != null && fileName != null)
            {
                FileInputStream inStream = new FileInputStream(fileToAdd);
                BufferedInputStream inputStream = new BufferedInputStream(inStream, BUFFER_SIZE);
                // addStream closes the stream itself after a successful copy, so the stream is
                // only closed here when addStream returned false.
                boolean added = addStream(inputStream, fileName);
                if (!added)
                    inputStream.close();
                return added;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean addStream(InputStream inputStream, String fileName)
    {
        try
        {
            if (zip != null && inputStream != null && fileName != null)
            {
                byte buffer[] = new byte[BUFFER_SIZE];
                ZipEntry entry = new ZipEntry(fileName);
                // putNextEntry finishes any previous entry; a duplicate entry name raises
                // ZipException, an IOException, which is caught below and yields false.
                zip.putNextEntry(entry);

                int count;
                while ((count = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                    zip.write(buffer, 0, count);

                // The caller's stream is consumed and closed here, so it must not be reused after
                // a successful add.
                inputStream.close();
                return true;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the number of entries written. For example, three photos where the second cannot be
     * resolved give Title_01 and Title_02 and a count of 2; a non-empty note makes it 3.
     */
    public int addWatchListItem(Context context, String proposition, WatchListItem item)
    {
        int count = 0;

        List<String> photos = item.getPhotos();
        if (photos != null && photos.size() > 0)
        {
            String itemTitle = item.getDisplayTitle();

            // Photos are numbered by the count of successfully added ones
            for (String filePath : photos)
            {
                int nextIdx = count + 1;
                // Produces, for example, "prop/Title/Title_01.jpg"; %02d pads to two digits, so a
                // hundredth photo gets three.
                String fileName = String.format("%s/%s/%s_%02d.jpg", proposition, itemTitle, itemTitle, nextIdx);
                File file = FileUtils.getImageFile(context, filePath);
                if (file != null && addFile(file, fileName))
                    count = nextIdx;
            }

            String note = item.getNote();
            if (!TextUtils.isEmpty(note))
            {
                String fileName = String.format("%s/%s/%s.txt", proposition, itemTitle, itemTitle);
                // getBytes without an argument encodes the note with the platform default charset.
                InputStream stream = new ByteArrayInputStream(note.getBytes());
                if (addStream(stream, fileName))
                    count++;
            }
        }

        return count;
    }
}
