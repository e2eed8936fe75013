/*
 * Saves an HTTP response body as a file. On status 200 the body is streamed in 64 KB chunks into a
 * file named after the last path segment of the request URL, inside the directory given at
 * construction. The response then carries that file's absolute path and name. A missing directory,
 * a bad URL, a failure while saving, or any other status all produce a SERVER error response with
 * code 0. The task does not sign requests and reports an empty server URL.
 */
package com.ixridor.sdk.tasks;

import com.ixridor.sdk.network.entities.PicEntity;
import com.ixridor.sdk.network.network.AuthorizationError;
import com.ixridor.sdk.network.network.NetworkError;
import com.ixridor.sdk.network.network.NetworkRequest;
import com.ixridor.sdk.network.network.NetworkResponse;
import com.ixridor.sdk.network.network.NetworkTask;
import com.ixridor.sdk.network.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class PictureNetworkTask extends NetworkTask<PicEntity> {

    private String mFilePath;

    public PictureNetworkTask(NetworkRequest.Method method, String url, String filePath) {
        super(method, url, PicEntity.class);
        mFilePath = filePath;
    }

    @Override
    protected NetworkResponse<PicEntity> handleResponse(HttpResponse response) throws IOException, AuthorizationError {
        NetworkResponse<PicEntity> networkResponse = null;
        // Only a 200 status is saved; any other status leaves networkResponse null, so the error
        // at the end is returned.
        if (response.getStatusLine().getStatusCode() == 200) {
            InputStream is = null;
            OutputStream os = null;
            try {
                if (mFilePath == null) {
                    throw new IOException("Cant find where to save file!");
                }
                is = response.getEntity().getContent();
                File assetFolder = new File(mFilePath);
                // mkdirs also creates missing parent folders; its result is not checked, so a
                // failure shows up when the output stream is opened.
                assetFolder.mkdirs();
                String fileName = getFileNameFromUrl(getRequest().getUrl());
                File outFile = new File(assetFolder, fileName);

                os = new FileOutputStream(outFile);
                copyStream(is, os);
                networkResponse = new NetworkResponse<PicEntity>(new PicEntity(outFile.getAbsolutePath(), outFile.getName()));
            } catch (Exception e) {
                // Any exception, including the IllegalArgumentException from getFileNameFromUrl,
                // becomes an error response instead of propagating.
                networkResponse = createResponseWithError(NetworkError.Type.SERVER, 0,
                        "Error saving image. " + (e.getMessage() != null? e.getMessage(): ""));
            } finally {
                // Closing in finally runs on success and on failure; closeStream ignores the null
                // left when the failure came before a stream was opened.
                closeStream(os);
                closeStream(is);
            }
        }
        if (networkResponse == null) {
            networkResponse = createResponseWithError(NetworkError.Type.SERVER, 0,
                    "Error saving image file. " + (response.getStatusLine() != null? response.getStatusLine(): ""));
        }

        return networkResponse;
    }

    private String getFileNameFromUrl(String url) throws IllegalArgumentException {
        if ((url != null && url.length() == 0) || url == null) {
            throw new IllegalArgumentException("Url path is invalid");
        }
        // For example, a URL ending in "/img/logo.png" gives "logo.png". A URL ending in a slash
        // gives the segment before that slash, because split drops trailing empty strings.
        String[] splitUrl = url.split("/");
        return splitUrl[splitUrl.length - 1];
    }

    private static final int bufferSize = 64 * 1024;

    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        if (inputStream == null || outputStream == null) {
            throw new IOException("Input/output stream is null");
        }

        byte[] bytes = new byte[bufferSize];
        int count;
        // Copies until read returns -1, writing only the bytes actually read; this method neither
        // flushes nor closes the output.
        while ((count = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, count);
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException e) {
            Log.d(e.getMessage());
        }
    }

    @Override
    protected String getServerUrl() {
        return "";
    }

    @Override
    protected void signRequest(HttpRequest request) throws AuthorizationError {
        // do nothing
    }


}
