/*
 * A bottom sheet offering two actions for one saved download record. The immediate action plays a
 * video, or opens a file if present and fetches it if not. The reserve action queues the file and
 * records it in the database. setApp and setMyDownload must be called before the view is created,
 * because onCreateView parses the record's JSON into either mVideo or mDownload and labels the
 * buttons accordingly. onClick picks the action by which of the two is set, then dismisses the
 * sheet.
 */
package com.misalia.messefrankfurt.widget;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment implements
        View.OnClickListener {

    private TextView mInfo;
    private TextView mLoadNow;
    private TextView mReserve;

    /**
     * When null, updateButtonText does nothing and onClick ignores taps without dismissing.
     */
    private MesseFrankfurtApp mApp;
    /**
     * updateButtonText sets one of mDownload and mVideo from the record's JSON and clears the
     * other, and onClick branches on which one is non-null.
     */
    private Download mDownload;
    private MyDownload mMyDownload;
    private Video mVideo;

    /**
     * Record type as read from mMyDownload; only the exact string "Video" selects the video path.
     */
    private String mType;

    public void setApp(MesseFrankfurtApp pApp) {
        mApp = pApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_file_dialog, container, false);
        mInfo = (TextView) view.findViewById(R.id.info);
        mLoadNow = (TextView) view.findViewById(R.id.loadNow);
        mLoadNow.setOnClickListener(this);
        mReserve = (TextView) view.findViewById(R.id.reserve);
        mReserve.setOnClickListener(this);
        updateButtonText();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog, or the bottom-sheet
        // theme is not applied.
        setStyle(STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    public void setMyDownload(MyDownload pMyDownload) {
        // A null argument is ignored, keeping any record set earlier.
        if (pMyDownload != null) {
            mMyDownload = pMyDownload;
        }
    }

    /**
     * Overwritten by updateButtonText whenever a record and app are set.
     */
    public void setDownload(Download pDownload){
        mDownload = pDownload;
    }

    private void updateButtonText() {
        if (mMyDownload != null && mApp != null) {
            mType = mMyDownload.getDownloadType();
            // Any type other than "Video" is treated as a downloadable file.
            if (mType.equals("Video")) {
                mInfo.setText(getString(R.string.common_video));
                mLoadNow.setText(getString(R.string.near_watch_video));
                GsonUtils gsonUtils = GsonUtils.getInstance();
                mVideo = gsonUtils.fromJson(mMyDownload.getJson(), Video.class);
                // Cleared so that onClick takes the video branch for the load-now button.
                mDownload = null;
            } else {
                mVideo = null;
                GsonUtils gsonUtils = GsonUtils.getInstance();
                mDownload = gsonUtils.fromJson(mMyDownload.getJson(), Download.class);

                String title = mDownload.getTitle();
                String name = mDownload.getFile();
                // Uses the same save name as downloadFile, so this existence check matches the
                // file that a download would create.
                String saveName = Download.createSaveName(title, name);

                File file = mApp.createFile(saveName);
                // If the file is already stored locally, the button reads "show"; otherwise the
                // layout's default label stays.
                if (file.exists()) {
                    mLoadNow.setText(getString(R.string.show));
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (mApp != null) {
            // Load now prefers the video, while reserve below prefers the file download.
            if (view == mLoadNow) {
                if (mVideo != null) {
                    showVideo();
                } else if (mDownload != null) {
                    downloadFile(true);
                }
            } else if (view == mReserve) {

                if (mDownload != null) {
                    downloadFile(false);
                } else if (mVideo != null) {
                    saveDownload();
                }
            }

            // Runs after either button while mApp is set, even if neither branch acted.
            dismiss();
        }
    }

    /**
     * Plays the selected video.
     */
    private void showVideo() {
        ((MainActivity) getActivity()).showVideo(mVideo);
    }

    /**
     * Loads a single file.
     */
    private void downloadFile(boolean type) {

        // type is true for the load-now button and false for reserve.
        String file = mDownload.getFile();
        if (file == null) {
            return;
        }

        // The fair configuration and notifications come from MainActivity, so any other host
        // aborts the download.
        if (this.getActivity() instanceof MainActivity == false || mApp == null) {
            return;
        }

        String title = mDownload.getTitle();
        FairConfiguration fairConfiguration = ((MainActivity) this.getActivity()).getFairConfiguration();
        if (fairConfiguration == null) {
            return;
        }

        String url = fairConfiguration.buildDownloadUrl(file);
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager == null) {
            return;
        }

        String saveName = Download.createSaveName(title, file);
        File localFile = mApp.createFile(saveName);
        if (!localFile.exists()) {
            if (mApp.isNetworkAvailable()) {
                Uri localUri = Uri.fromFile(localFile);
                String idsType;
                // This tag is passed to the download manager alongside the download id to tell a
                // direct load from a reservation.
                if (type) {
                    idsType = "Download";
                } else {
                    idsType = "reserve_download";
                }
                downloadManager.downloadFile(Uri.parse(url), saveName, localUri, mDownload.getId(), idsType, mApp);
            } else {
                ((MainActivity) getActivity()).showNotification(getString(R.string.no_network));
            }

            // A reservation is recorded even when offline and no fetch was started.
            if (!type) {
                saveDownload();
            }
        } else {
            // The file already exists: a reservation is only recorded, while load now logs the
            // page view and opens the local file.
            if (!type) {
                saveDownload();
            } else if (getActivity() instanceof MainActivity) {
                MesseFrankfurtApp.getTrackingManager(getActivity()).trackPage("documentdetail", title);
                ((MainActivity) getActivity()).openFile(localFile);
            }
        }
    }

    private void saveDownload() {
        // Inserts the whole record; without an app or record, a short "Fail" toast is shown
        // instead.
        if (mApp != null && mMyDownload != null) {
            DatabaseManager databaseManager = mApp.getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.insertDownload(mMyDownload);
            }
        } else {
            Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
        }
    }
}
