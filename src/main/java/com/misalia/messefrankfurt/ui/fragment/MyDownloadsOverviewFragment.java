/*
 * Shows a supplied list of videos and downloads in a sectioned list with sticky headers, and
 * offers an edit mode for deleting several entries at once and pull-to-refresh for re-fetching
 * changed downloads. setItems must run before onCreateView, because loadItems builds the adapter
 * from mItems only once, when the view is created. The toolbar Edit button slides up a bar with
 * Check all and Delete buttons, and the animation callbacks handle that bar's visibility and the
 * list's bottom padding. Deleting removes database rows, adapter rows and local files, then leaves
 * the screen if the adapter ends up empty. Refresh runs a background task that sends a request per
 * download and re-queues the download when the server answers 200.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.MyDownloadsStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

public class MyDownloadsOverviewFragment extends AbstractBaseFragment
        implements IListContent.OnClickListener,
        View.OnClickListener,
        Animation.AnimationListener {

    private String mTitle;
    /**
     * Read by loadItems on the main thread and by CheckForDownloadUpdatesTask on a worker thread.
     */
    private ArrayList<IListContent> mItems;

    private MyDownloadsStickyViewAdapter mAdapter;
    private StickyHeaderDecoration mDecor;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    private Animation mSlideUp;
    private Animation mSlideDown;

    private LinearLayout mButtonLayout;
    private TextView mCheckAllButton;
    private TextView mDeleteButton;

    public MyDownloadsOverviewFragment() {
        // Required empty public constructor
    }


    /**
     * Sets no arguments, so the items and title must be supplied through setItems.
     */
    public static MyDownloadsOverviewFragment newInstance() {
        MyDownloadsOverviewFragment fragment = new MyDownloadsOverviewFragment();

        return fragment;
    }


    /**
     * Title and items live only in fields, not in saved state, so a fragment recreated by the
     * system has none and shows an empty list.
     */
    public void setItems(String title, ArrayList<IListContent> items) {
        mTitle = title;
        mItems = items;
    }


    public String getTitle() {
        return mTitle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_downloads_overview, container, false);

        DividerDecoration dividerDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadList);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(dividerDecoration);

        // The one highlight colour becomes the bar background and the text colour of both bar
        // buttons.
        int toolbarColor = getHighlightColor();

        mButtonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
        mButtonLayout.setBackgroundColor(toolbarColor);
        mCheckAllButton = (TextView) view.findViewById(R.id.checkAll);
        mCheckAllButton.setTextColor(toolbarColor);
        mCheckAllButton.setOnClickListener(this);
        mDeleteButton = (TextView) view.findViewById(R.id.delete);
        mDeleteButton.setTextColor(toolbarColor);
        mDeleteButton.setOnClickListener(this);

        // Both animations report to this fragment, and onAnimationStart and onAnimationEnd tell
        // them apart by reference.
        mSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        mSlideUp.setAnimationListener(this);
        mSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        mSlideDown.setAnimationListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkForDownloadUpdates();
            }
        });

        // Must follow the findViewById calls, because loadItems attaches the adapter to
        // mRecyclerView.
        loadItems();

        return view;
    }


    /**
     * The anonymous subclass stops the refresh spinner in onPostExecute on the main thread,
     * whether or not any download needed an update.
     */
    private void checkForDownloadUpdates() {
        new CheckForDownloadUpdatesTask() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }


    @Override
    public void onResume() {
        super.onResume();

        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            showToolbarButton(R.string.edit, this);
            // Rebinds all rows each time the screen returns to the foreground, for example after a
            // download was opened.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Removes the toolbar button that onResume or the edit-mode handlers installed.
        hideToolbarButton();
    }


    private void loadItems() {
        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            // With a null or empty list, no adapter, decoration or layout manager is set, and the
            // list stays blank.
            if (mItems != null && mItems.size() > 0) {
                mAdapter = new MyDownloadsStickyViewAdapter(fairApp, mItems, this, R.layout.list_item_download, getHighlightColor());
                mDecor = new StickyHeaderDecoration(mAdapter);
                // Inserts the header decoration at index 1, after the divider that onCreateView
                // added at index 0.
                mRecyclerView.addItemDecoration(mDecor, 1);
                mAdapter.setSectionsEnabled(true, false);

                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }


    @Override
    public void onListContentClick(IListContent content) {
        // Entries that are neither Video nor Download are ignored, as are downloads when the host
        // is not MainActivity.
        if (content instanceof Video) {
            openVideo((Video)content);
        }
        else if (content instanceof Download) {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).openDownload((Download)content);
            }
        }
    }


    /**
     * Passes the video's fields as string arguments under fixed keys to a new VideoFragment shown
     * by MainActivity.
     */
    private void openVideo(Video video) {
        String id = video.getId();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("url", video.getUrl());
        args.putString("title", video.getTitle());
        args.putString("value", video.getValue());
        args.putString("description", video.getDescription());

        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showFragment(VideoFragment.class, args);
        }
    }


    @Override
    public void onListContentClick(String screen, String moduleId, IListContent item) {
        // Not implemented here
    }


    @Override
    public String getTitle(MainActivity mainActivity) {
        return mTitle;
    }



    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The Edit button turns on checkboxes, slides the bar up and swaps the back icon for a
        // Cancel button; the Cancel listener undoes each step and reinstalls Edit with this
        // fragment as listener.
        if (id == R.id.toolbarButton) {
            showCheckBoxes(true);
            mButtonLayout.startAnimation(mSlideUp);
            hideNavigationIcon();
            showToolbarButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCheckBoxes(false);
                    mButtonLayout.startAnimation(mSlideDown);
                    showNavigationIcon(R.drawable.ic_navbar_back);
                    showToolbarButton(R.string.edit, MyDownloadsOverviewFragment.this);
                }
            });
        }
        else if (id == R.id.checkAll) {
            checkAll();
        }
        else if (id == R.id.delete) {
            // Must come after delete so showNormalView sees the item count with the removed rows
            // already gone.
            delete();
            showNormalView();
        }
    }


    private void delete() {
        if (mAdapter != null) {
            ArrayList<IListContent> checked = mAdapter.getCheckedItems();
            deleteDownloads(checked);
        }
    }


    private void showCheckBoxes(boolean show) {
        if (mAdapter != null) {
            mAdapter.showCheckBoxes(show);
        }
    }


    private void checkAll() {
        if (mAdapter != null) {
            mAdapter.checkAll(true);
        }
    }


    /**
     * If the adapter reports 0 items after deletion, the fragment leaves through onBackPressed
     * instead of showing an empty list; otherwise it ends edit mode just as Cancel does.
     */
    private void showNormalView() {
        int count = mAdapter != null ? mAdapter.getItemCount() : 0;
        if (count == 0 && getActivity() != null) {
            getActivity().onBackPressed();
        }
        else {
            showCheckBoxes(false);
            mButtonLayout.startAnimation(mSlideDown);
            showNavigationIcon(R.drawable.ic_navbar_back);
            showToolbarButton(R.string.edit, this);
        }
    }


    /**
     * doInBackground runs off the main thread and reads mItems and the app objects there; only
     * onPostExecute touches views.
     */
    private class CheckForDownloadUpdatesTask extends AsyncTask<Void, Void, Void> {

        public CheckForDownloadUpdatesTask() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            MesseFrankfurtApp fairApp = getFairApp();
            FairConfiguration fairConfiguration = getFairConfiguration();

            if (fairApp != null && fairConfiguration != null && mItems != null) {

                for (IListContent content : mItems) {
                    if (content instanceof Download) {
                        Download download = (Download)content;
                        String path = download.getSaveName();
                        File file = fairApp.createFile(path);
                        String downloadUrl = fairConfiguration.buildDownloadUrl(download.getFile());
                        // A missing file, or a null from createFile, sends 0 as the local
                        // modification time.
                        long fileChanged = file != null && file.exists() ? file.lastModified() : 0;
                        Request request = RequestFactory.createModifiedHeadRequest(downloadUrl, fileChanged);
                        Response response = null;
                        try {
                            response = fairApp.getOkHttpClient().newCall(request).execute();
                        }
                        catch (IOException e) {
                            // After a network failure the response stays null, so that download is
                            // skipped and the loop goes on.
                            e.printStackTrace();
                        }

                        // File was modified
                        if (response != null) {
                            int status = response.code();
                            // Closed at once, since only the status code is used.
                            response.close();

                            // Only status 200 re-queues the file at its local path under the
                            // download's id; any other status leaves the local copy as it is.
                            if (status == 200) {
                                DataDownloadManager dataDownloadManager = fairApp.getDownloadManager();
                                if (dataDownloadManager != null) {
                                    dataDownloadManager.downloadFile(Uri.parse(downloadUrl), download.getTitle(), Uri.fromFile(file),
                                            download.getId(), "reserve_download", fairApp);
                                }

                                Log.d("Download", "File Needs update: " + path);
                            }
                        }
                    }
                }
            }

            return null;
        }
    }


    /**
     * A row leaves the adapter only when its id is non-empty and the database delete returns true.
     * Only Download entries also lose their local file. mAdapter is non-null here, because delete
     * calls this only when the adapter exists.
     */
    private void deleteDownloads(ArrayList<IListContent> downloads) {
        if (downloads != null) {

            MesseFrankfurtApp app = getFairApp();
            if (app != null) {

                DatabaseManager dbManager = app.getDatabaseManager();
                if (dbManager != null) {

                    for (IListContent content : downloads) {
                        String id = content.getId();

                        if (id != null && !id.isEmpty() && dbManager.deleteDownload(id)) {
                            mAdapter.removeItem(id);

                            if (content instanceof Download) {
                                Download download = (Download)content;
                                deleteFile(download.getTitle(), download.getFile());
                            }
                        }
                    }
                }
            }
        }
    }


    private void deleteFile(String title, String file) {
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null) {
            // Rebuilds the local path from title and file name with Download.createSaveName; a
            // missing file is skipped and the delete result is not checked.
            String path = Download.createSaveName(title, file);
            File targetFile = messeFrankfurtApp.createFile(path);
            if (targetFile.exists()) {
                targetFile.delete();
            }
        }
    }


    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == mSlideUp) {
            // Made visible when the slide-up starts so the bar animates into view; the slide-down
            // hides it only at its end, so it animates out.
            mButtonLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mSlideDown) {
            mButtonLayout.setVisibility(View.GONE);
            // The bottom padding equal to the bar's height, set after slide-up, keeps the last
            // rows from being covered by the bar; it is cleared once the bar is gone, and the rows
            // are rebound.
            mRecyclerView.setPadding(0, 0, 0, 0);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (animation == mSlideUp) {
            mRecyclerView.setPadding(0, 0, 0, mButtonLayout.getHeight());
        }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
