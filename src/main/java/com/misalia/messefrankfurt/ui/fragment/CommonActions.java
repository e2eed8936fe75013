/*
 * Binds a row of action buttons (favorite, appointment, note, photo, visited, share) inside a host
 * fragment's view to one item's state in the favorite manager, and routes their clicks to the
 * fragment, the manager and tracking. The constructor only looks up views and wires listeners.
 * `init` supplies the item, the favorite manager and the tracking manager; before it runs, every
 * click handler returns without acting, because each checks `mItem` or `mFavMgr`. `init` also
 * fills the notes, photo grid and optional appointment list sections, hiding each one that is
 * empty. Most actions then report through `trackAction`, which builds labels prefixed by item
 * type.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.adapter.AppointmentAdapter;
import com.misalia.messefrankfurt.ui.adapter.PhotoRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.List;

public class CommonActions {

    /**
     * Host fragment that receives navigation, photo capture, appointment and share requests and
     * starts intents; the handlers check it for null before use.
     */
    private final AbstractBaseFragment mFragment;

    private final View mFavoriteLayout, mNoteLayout, mPhotoLayout, mVisitedLayout, mShareLayout, mAppointmentLayout;
    private final TextView mFavoriteText, mNoteText, mPhotoText, mVisitedText, mShareText, mAppointmentText;
    private final ImageView mFavoriteImage, mNoteImage, mPhotoImage, mVisitedImage, mShareImage, mAppointmentImage;
    private final LinearLayout mNotesLayout, mPhotosLayout;
    private final RecyclerView mPhotosRecyclerView;
    private final TextView mNotes;

    /**
     * Optional section: when the inflated view has no `appointmentsLayout`, this and the recycler
     * below stay null and `init` skips the appointment list entirely.
     */
    private LinearLayout mAppointmentsLayout;
    private RecyclerView mAppointmentsRecyclerView;

    /**
     * The item every action applies to; it is set only by `init` and is null until then.
     */
    private IListContent mItem;

    private AppointmentAdapter mAppointmentAdapter;
    private PhotoRecyclerViewAdapter mPhotoAdapter;
    /**
     * Both managers are taken from the app in `init` and stay null until `init` runs with a
     * non-null item and app.
     */
    private FavoriteManager mFavMgr;
    private TrackingManager mTrackingManager;

    /**
     * Tint used for every action label and for icons in their active state.
     */
    private final int mHighlightColor;

    public CommonActions(View view, final AbstractBaseFragment fragment, int highlightColor){
        mFragment = fragment;
        mHighlightColor = highlightColor;

        mFavoriteText = (TextView)view.findViewById(R.id.favoriteText);
        mFavoriteText.setTextColor(mHighlightColor);
        mFavoriteImage = (ImageView)view.findViewById(R.id.favoriteStar);
        mFavoriteLayout = view.findViewById(R.id.favoriteLayout);

        mFavoriteLayout.setOnClickListener(view1 -> onFavorite());

        mAppointmentText = (TextView)view.findViewById(R.id.appointmentText);
        mAppointmentText.setTextColor(mHighlightColor);
        mAppointmentImage = (ImageView)view.findViewById(R.id.appointmentImage);
        mAppointmentLayout = view.findViewById(R.id.appointmentLayout);

        mAppointmentLayout.setOnClickListener(view1 -> onAppointment());

        mNoteText = (TextView)view.findViewById(R.id.noteText);
        mNoteText.setTextColor(mHighlightColor);
        mNoteLayout = view.findViewById(R.id.noteLayout);
        mNoteImage = (ImageView)view.findViewById(R.id.noteImage);

        mNoteLayout.setOnClickListener(view1 -> onEditNote());

        mPhotoText = (TextView)view.findViewById(R.id.photoText);
        mPhotoText.setTextColor(mHighlightColor);
        mPhotoLayout = view.findViewById(R.id.photoLayout);
        mPhotoImage = (ImageView)view.findViewById(R.id.photoImage);

        mPhotoLayout.setOnClickListener(view1 -> onTakePhoto());

        mVisitedText = (TextView)view.findViewById(R.id.visitedText);
        mVisitedText.setTextColor(mHighlightColor);
        mVisitedLayout = view.findViewById(R.id.visitedLayout);
        mVisitedImage = (ImageView)view.findViewById(R.id.visitedImage);

        mVisitedLayout.setOnClickListener(view1 -> onVisited());

        mShareText = (TextView)view.findViewById(R.id.shareText);
        mShareText.setTextColor(mHighlightColor);
        mShareLayout = view.findViewById(R.id.shareLayout);
        mShareImage = (ImageView)view.findViewById(R.id.shareImage);

        mShareLayout.setOnClickListener(view1 -> onShare());
        
        mNotesLayout = (LinearLayout)view.findViewById(R.id.notesLayout);
        mNotes = (TextView)view.findViewById(R.id.notes);

        mAppointmentsLayout = (LinearLayout)view.findViewById(R.id.appointmentsLayout);
        // The appointment list is configured only when the section exists and the fragment is
        // attached, because the divider and layout manager both need the activity as context.
        if(mAppointmentsLayout != null && mFragment != null && mFragment.getActivity() != null) {
            DividerDecoration itemDecoration = new DividerDecoration.Builder(mFragment.getActivity())
                    .setHeight(R.dimen.line_width)
                    .setPadding(R.dimen.mini_spacing)
                    .setColorResource(R.color.divider)
                    .build();

            mAppointmentsRecyclerView = (RecyclerView) view.findViewById(R.id.appointmentsList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mFragment.getActivity());
            mAppointmentsRecyclerView.setHasFixedSize(true);
            mAppointmentsRecyclerView.addItemDecoration(itemDecoration);
            mAppointmentsRecyclerView.setLayoutManager(mLayoutManager);
        }

        mPhotosLayout = (LinearLayout)view.findViewById(R.id.photosLayout);
        mPhotosRecyclerView = (RecyclerView)view.findViewById(R.id.photosGrid);
        // Photos are shown as a grid three cells wide.
        mPhotosRecyclerView.setLayoutManager(new GridLayoutManager(mFragment.getActivity(), 3));
    }

    /**
     * Reads the item's current state from the favorite manager and reflects it in the icons and
     * sections. With a null item or a null app nothing is read, so the icons keep their inflated
     * state and the handlers stay inert.
     */
    public void init(IListContent content, final MesseFrankfurtApp app) {
        mItem = content;
        if(mItem != null) {
            if(app != null) {
                mFavMgr = app.getFavoriteManager();
                mTrackingManager = app.getTrackingManager();

                setImageActivated(mFavoriteImage, mFavMgr.isPinned(mItem));
                setImageActivated(mAppointmentImage, mFavMgr.isAppointment(mItem));
                setImageActivated(mNoteImage, mFavMgr.isNote(mItem));
                setImageActivated(mPhotoImage, mFavMgr.isPhoto(mItem));
                setImageActivated(mVisitedImage, mFavMgr.isVisited(mItem));
                // The share icon is shown active whenever the manager reports any stored data for
                // the item.
                setImageActivated(mShareImage, mFavMgr.hasData(mItem));

                String n = mFavMgr.getNote(mItem);
                if (!TextUtils.isEmpty(n)) {
                    mNotes.setText(n);
                    // Tapping the note text opens the editor as well; this listener is attached
                    // only when a note exists.
                    mNotes.setOnClickListener(v -> onEditNote());
                }

                mNotesLayout.setVisibility(TextUtils.isEmpty(n) ? View.GONE : View.VISIBLE);

                List<String> paths = mFavMgr.getPhotos(mItem);
                // `hasPhotos` is true only for a non-null, non-empty list; for example, one stored
                // path shows the grid, while null or an empty list hides it.
                boolean hasPhotos = (paths != null && paths.size() > 0);
                if (hasPhotos && mFragment != null) {
                    // The adapter calls back with a path; `onPhotoDetails` treats a null path as a
                    // request to take a new photo.
                    mPhotoAdapter = new PhotoRecyclerViewAdapter(app, paths, path -> onPhotoDetails(path));
                    mPhotosRecyclerView.setAdapter(mPhotoAdapter);
                }
                mPhotosLayout.setVisibility(hasPhotos?View.VISIBLE:View.GONE);

                if (mAppointmentsLayout != null) {
                    List<Appointment> apps = mFavMgr.getAppointments(mItem);
                    boolean hasApps = (apps != null && apps.size() > 0);
                    if (hasApps && mFragment != null) {
                        // Tapping an appointment row opens that calendar event by its id.
                        mAppointmentAdapter = new AppointmentAdapter(apps, eventId -> onAppointment(eventId));
                        mAppointmentsRecyclerView.setAdapter(mAppointmentAdapter);
                    }
                    mAppointmentsLayout.setVisibility(hasApps ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Changes the icon only when `togglePinned` returns true, and then rereads `isPinned` rather
     * than assuming the new state. Tracking fires only when the item became pinned, not when it
     * was unpinned.
     */
    private void onFavorite() {
        if(mFavMgr != null) {
            if(mFavMgr.togglePinned(mItem)) {
                boolean contains = mFavMgr.isPinned(mItem);
                setImageActivated(mFavoriteImage, contains);
                if(contains) {
                    trackAction(mItem.getContentType(), "bookmark", mItem.getDisplayTitle(), "ECOM_8");
                }
            }
        }
    }

    /**
     * Unlike `onFavorite`, the toggle result is not checked: the icon always follows a fresh
     * `isVisited` read, and tracking fires only when the item is now marked visited.
     */
    private void onVisited() {
        if(mFavMgr != null) {
            mFavMgr.toggleVisited(mItem);
            boolean contains = mFavMgr.isVisited(mItem);
            setImageActivated(mVisitedImage, contains);
            if(contains) {
                trackAction(mItem.getContentType(), "visited", mItem.getDisplayTitle(), "6");
            }
        }
    }

    /**
     * An active icon gets the highlight tint; an inactive one has its filter cleared so the
     * drawable's own colours show.
     */
    private void setImageActivated(ImageView iv, boolean activate) {
        iv.setActivated(activate);
        if ( activate ) {
            iv.setColorFilter(mHighlightColor);
        } else {
            iv.setColorFilter(null);
        }
    }
    
    /**
     * `ACTION_SENDTO` with a bare `mailto:` URI limits the chooser to email apps; the HTML body is
     * converted to styled text before it is attached.
     */
    public void sendEmail(Activity a) {
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "The Subject");
    	emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>Some Content</b></p>" +
    	                							"<small><p>More content</p></small>"));
    	a.startActivity(emailIntent);
    }
    
    /**
     * Opening the note editor also pins the item. It requires `init` to have set the manager, and
     * tracking is recorded on every open, not only when a note is saved.
     */
    public void onEditNote() {
        if (mItem != null && mFragment != null && mFavMgr != null) {
            mFavMgr.setPinned(mItem, true);
            mFragment.showFragment(NoteDetailsFragment.newInstance(mItem));
            trackAction(mItem.getContentType(), "note", mItem.getDisplayTitle(), "2");
        }
    }

    /**
     * A non-null path opens that photo's detail screen; a null path falls back to starting a new
     * capture.
     */
    private void onPhotoDetails(final String path) {
        if (mItem != null && mFragment != null) {
            if (path != null) {
                mFragment.showFragment(PhotoDetailsFragment.newInstance(mItem, path));
            } else {
                onTakePhoto();
            }
        }
    }

    /**
     * Starting a capture pins the item first, then asks the host fragment to take a photo for it.
     */
    public void onTakePhoto() {
        if (mItem != null && mFragment != null && mFavMgr != null) {
            mFavMgr.setPinned(mItem, true);
            mFragment.takePhoto(mItem);
            trackAction(mItem.getContentType(), "photo", mItem.getDisplayTitle(), "13");
        }
    }

    /**
     * For an `Event` with stored appointments, this opens the first appointment's calendar event,
     * but only if its id is positive. An `Event` without appointments, and any other item type,
     * goes to `addAppointment`. Tracking is recorded in every branch, including when nothing was
     * opened.
     */
    public void onAppointment() {
        if (mItem != null && mFragment != null && mFavMgr != null) {
            if(mItem instanceof Event ) {
                List<Appointment> allAppts = mFavMgr.getAppointments(mItem);
                if (allAppts != null && allAppts.size() > 0) {
                    Appointment eventAppointment = allAppts.get(0);
                    if (eventAppointment.getEventId() > 0) {
                        onAppointment(eventAppointment.getEventId());
                    }
                } else {
                    mFragment.addAppointment(mItem);
                }
            } else {
                mFragment.addAppointment(mItem);
            }
            trackAction(mItem.getContentType(), "savedate", mItem.getDisplayTitle(), "8");
        }
    }

    /**
     * The share label appends `_share` to the title, so a title "Hall 3" is tracked as "event_Hall
     * 3_share" for a non-exhibitor item.
     */
    public void onShare() {
        if (mItem != null && mFragment != null) {
            mFragment.shareItem(mItem);
            trackAction(mItem.getContentType(),
                    "share",
                    String.format("%s_share",mItem.getDisplayTitle()),
                    "9");
        }
    }

    /**
     * Builds the event's content URI by appending the id to `CalendarContract.Events.CONTENT_URI`;
     * for example, id 42 gives that URI followed by "/42", which is opened with `ACTION_VIEW`.
     */
    private void onAppointment(long eventId) {
        if( mFragment != null ) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(uri);
            mFragment.startActivity(intent);
        }
    }

    /**
     * Skipped when there is no tracking manager or the type is empty. Type "Exhibitor" uses the
     * `exhibitor_` prefix and every other type uses `event_`. For example, "Exhibitor" with target
     * "bookmark" and title "Hall 3" gives action "exhibitor_bookmark" and label "exhibitor_Hall
     * 3".
     */
    private void trackAction(String type, String target, String title, String actionCode) {
        if(mTrackingManager != null && !TextUtils.isEmpty(type)) {
            String formatString = "event_%s";
            if ("Exhibitor".equals(type)) {
                formatString = "exhibitor_%s";
            }
            String action = String.format(formatString, target);
            String actionLabel = String.format(formatString,title);
            mTrackingManager.trackAction(action, actionCode, actionLabel, true);
        }
    }
}
