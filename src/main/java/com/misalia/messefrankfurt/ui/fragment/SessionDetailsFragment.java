/*
 * Displays the details of one session in a collapsing app bar screen, and lets the user pin the
 * session as a favorite or add it to a device calendar. onCreateView only looks up and configures
 * the views. Then onResume reads the "id" argument, setSessionId loads the session into mSession,
 * and showSessionDetails fills every section, hiding any section that has no data. mSession is the
 * shared state that the click handlers and the calendar intent read later. The app bar scroll
 * listener calls back into onAlphaChanged and onTextSizeChanged to switch between the large title
 * and the sticky header title as the bar collapses.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionContactStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A fragment showing the details of a single session.
 */
public class SessionDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, ListContentRecyclerViewAdapter.OnIconClickListener, AppBarLayoutScrollListener.AppBarListener {

    public static final String INTENT_TAG_SESSION = "SessionDetailsFragment";

    // Persistent fields
    private Session mSession;

    // User interface fields
    private LinearLayout mStickyHeader;
    private LinearLayout mNameLayoutSticky;
    private LinearLayout mNameLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;

    private TextView mName;
    private TextView mNameSticky;
    private ImageView mBackButton;

    private TextView mFavoriteText;
    private ImageView mFavoriteStar;

    private RecyclerView mSessionRecyclerView;
    private RecyclerView mContactRecyclerView;

    private TextView mTime;
    private LinearLayout mTimeLayout;
    private TextView mLocationText;
    private LinearLayout mLocationLayout;
    private TextView mSessionTypeText;
    private LinearLayout mSessionTypeLayout;
    private TextView mChairmanText;
    private LinearLayout mChairmanLayout;
    private TextView mDescriptionText;
    private LinearLayout mDescriptionLayout;
    private LinearLayout mSubSessionsLayout;
    private LinearLayout mContactLayout;

    private LinearLayout mFavorite;

    /**
     * Both adapters are rebuilt on every showSessionDetails call, which runs on every resume.
     */
    private SessionStickyViewAdapter mSessionAdapter;
    private SessionContactStickyViewAdapter mContactAdapter;
    private AppBarLayout mAppBarLayout;

    /**
     * Create a new instance of this fragment.
     */
    public static SessionDetailsFragment newInstance() {
        // No arguments are attached here, so onResume finds no id and nothing loads until a bundle
        // with an "id" string is supplied or setSessionId is called directly.
        SessionDetailsFragment fragment = new SessionDetailsFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SessionDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // One decoration instance is added to both lists below, so they share the same divider
        // height, padding and color.
        DividerDecoration itemDecoration = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_session_details, container, false);

        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        mAppBarLayout.setBackgroundColor(Color.WHITE);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);
        mStickyHeader = (LinearLayout) view.findViewById(R.id.stickyHeader);
        mStickyHeader.setBackgroundColor(Color.WHITE);
        mNameLayoutSticky = (LinearLayout) view.findViewById(R.id.nameLayoutSticky);
        // Both title rows contain a view with the id toolbar_title, so each lookup is scoped to
        // its own row layout. A lookup from the root view could return the same first match for
        // both.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);

        mNameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(Color.WHITE);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);

        // The listener reports scroll changes back to this fragment through the AppBarListener
        // callbacks onAlphaChanged and onTextSizeChanged.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));

        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mFavorite = (LinearLayout) view.findViewById(R.id.favoriteLayout);
        mFavoriteText = (TextView) view.findViewById(R.id.favorite);
        mFavoriteStar = (ImageView) view.findViewById(R.id.favoriteStar);
        mFavorite.setOnClickListener(this);

        mTimeLayout = (LinearLayout) view.findViewById(R.id.timeLayout);
        mTime = (TextView) view.findViewById(R.id.timeText);

        mLocationLayout = (LinearLayout) view.findViewById(R.id.locationLayout);
        mLocationText = (TextView) view.findViewById(R.id.textLocation);

        mSessionTypeLayout = (LinearLayout) view.findViewById(R.id.sessionTypeLayout);
        mSessionTypeText = (TextView) view.findViewById(R.id.textSessionType);

        mChairmanLayout = (LinearLayout) view.findViewById(R.id.chairmanLayout);
        mChairmanText = (TextView) view.findViewById(R.id.textChairman);

        mDescriptionLayout = (LinearLayout) view.findViewById(R.id.descriptionLayout);
        mDescriptionText = (TextView) view.findViewById(R.id.textDescription);

        mSubSessionsLayout = (LinearLayout) view.findViewById(R.id.subSessionsLayout);
        mSessionRecyclerView = (RecyclerView) view.findViewById(R.id.sessionList);
        mSessionRecyclerView.setHasFixedSize(true);
        mSessionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSessionRecyclerView.addItemDecoration(itemDecoration);
        // With nested scrolling off, this list does not scroll by itself inside the enclosing
        // scrolling layout, and the screen scrolls as a whole.
        mSessionRecyclerView.setNestedScrollingEnabled(false);

        mContactLayout = (LinearLayout) view.findViewById(R.id.contactsLayout);
        mContactRecyclerView = (RecyclerView) view.findViewById(R.id.contactList);
        mContactRecyclerView.setHasFixedSize(true);
        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mContactRecyclerView.addItemDecoration(itemDecoration);
        mContactRecyclerView.setNestedScrollingEnabled(false);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The session is looked up and every view is refilled on each resume, not only when the
        // view is created. Without arguments the id is null, and setSessionId redisplays whatever
        // session it loaded before.
        Bundle args = getArguments();
        String sessionId = args != null ? args.getString("id") : null;
        setSessionId(sessionId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Most sections read the session parameter, but the sub-session and contact sections read
     * mSession. setSessionId passes mSession here, so both refer to the same object. Nothing is
     * filled when the session, the app or the fair configuration is null.
     */
    private void showSessionDetails(Session session) {
        // Load model from application
        MesseFrankfurtApp app = getFairApp();
        FairConfiguration config = getFairConfiguration();
        DataModelManager dataModelManager = app != null ? app.getDataModelManager() : null;

        if (session != null && app != null && config != null) {

            int color = getHighlightColor();

            // Set session name within detail view
            String name = session.getTitle();

            // A null title leaves both title views with their earlier or layout-defined text.
            if (name != null) {
                mName.setText(name);
                mNameSticky.setText(name);
            }

            // Initialize favorite button
            mFavoriteText.setTextColor(color);

            // When no favorite manager is available, the star keeps its current state.
            FavoriteManager favorites = MesseFrankfurtApp.getFavoriteManager(getActivity());
            if (favorites != null) {
                setFavorite(favorites.isPinned(session));
            }

            Date startTime = session.getParsedStartDate();
            Date endTime = session.getParsedEndDate();

            // Start and end time
            String time = getCompleteTime(startTime != null ? new Date(startTime.getTime()) : null, session.getStartTime(), session.getEndTime());

            // getCompleteTime always returns at least a line break, so the row is hidden only when
            // both time strings are null or empty. With a start of "09:00" and an empty end, the
            // row still shows "09:00 - ".
            if (time == null || time.isEmpty()
                    || (TextUtils.isEmpty(session.getStartTime()) && TextUtils.isEmpty(session.getEndTime()))) {
                mTimeLayout.setVisibility(View.GONE);
            } else {
                mTime.setText(time);
                mTime.setTextColor(color);

                // Tapping the time adds the session to the calendar
                mTimeLayout.setOnClickListener(v -> {
                    // The lambda captures the parsed start and end dates. The tracking call always
                    // runs on a tap, but saveDateInCalendar does nothing if either date is null.
                    trackAction("event_scheduling", "27", String.format("date_%s", session.getTitle()));
                    saveDateInCalendar(startTime, endTime);
                });
            }

            // Set location
            String loc = session.getLocation();
            // The text is set even when empty, and the row is then hidden.
            mLocationText.setText(loc);

            if (TextUtils.isEmpty(loc)) {
                mLocationLayout.setVisibility(View.GONE);
            }

            // category is session type
            String category = session.getCategory();
            mSessionTypeText.setText(category);

            if (TextUtils.isEmpty(category)) {
                mSessionTypeLayout.setVisibility(View.GONE);
            }

            // Chairman
            String chairman = session.getChairman();
            mChairmanText.setText(chairman);

            if (TextUtils.isEmpty(chairman)) {
                mChairmanLayout.setVisibility(View.GONE);
            }

            // Description
            String desc = session.getDescription();
            if (!TextUtils.isEmpty(desc)) {
                // Html.fromHtml renders the description's markup as styled text instead of showing
                // the raw tags.
                mDescriptionText.setText(Html.fromHtml(desc));
            } else {
                mDescriptionLayout.setVisibility(View.GONE);
            }

            color = getHighlightColor();
            // The same click listener and highlight color are handed to both the sub-session and
            // the contact adapters.
            IListContent.OnClickListener clickListener = getListContentOnClickListener();

            // Show sub-sessions
            List<Session> subSessions = mSession.getSubSessions();

            // The section stays visible only when there is at least one sub-session and the list
            // view was found.
            if (subSessions != null && subSessions.size() > 0) {
                if (mSessionRecyclerView != null) {
                    mSessionAdapter = new SessionStickyViewAdapter(
                            app,
                            subSessions,
                            clickListener,
                            R.layout.list_item_session,
                            color
                    );
                    mSessionRecyclerView.setAdapter(mSessionAdapter);
                } else {
                    mSubSessionsLayout.setVisibility(View.GONE);
                }
            } else {
                mSubSessionsLayout.setVisibility(View.GONE);
            }

            // Show session contacts
            List<Session.SessionContactRef> contactRefs = mSession.getContacts();

            // A null reference list hides the section. An empty list builds no contacts and hides
            // it too.
            if (contactRefs != null) {
                ArrayList<SessionContact> contacts = new ArrayList<>();

                for (Session.SessionContactRef contactRef : contactRefs) {
                    // Each reference is resolved by id through the data model manager. The type
                    // label below is written onto the returned contact object itself.
                    SessionContact contact = dataModelManager.getSessionContactById(contactRef.getSessionContactId());

                    // Set session contact type (author/co-author/)
                    if ("Author".equals(contactRef.getType())) {
                        contact.setType(getString(R.string.session_contact_details_author));
                    } else if ("Co-Author".equals(contactRef.getType())) {
                        contact.setType(getString(R.string.session_contact_details_co_author));
                    }

                    contacts.add(contact);
                }

                if (contacts.size() > 0) {
                    if (mContactRecyclerView != null) {
                        // Show contact information
                        mContactAdapter = new SessionContactStickyViewAdapter(
                                app,
                                contacts,
                                clickListener,
                                color);
                        mContactAdapter.setShowType(true);
                        mContactRecyclerView.setAdapter(mContactAdapter);
                    } else {
                        mContactLayout.setVisibility(View.GONE);
                    }
                } else {
                    mContactLayout.setVisibility(View.GONE);
                }
            } else {
                mContactLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Loads the session with the given id and displays it.
     */
    public void setSessionId(String id) {

        // Load session
        MesseFrankfurtApp app = getFairApp();

        // If the app or the id is null, mSession is left as before and that earlier session is
        // shown again. If the manager returns null for the id, nothing is redrawn.
        if (app != null && id != null) {
            DataModelManager data = app.getDataModelManager();

            if (data != null) {
                mSession = data.getSession(id);
            }
        }

        // Show if loaded
        if (mSession != null) {
            showSessionDetails(mSession);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after the fragment is detached are ignored, since the handlers below
        // rely on the host activity.
        if (!isAdded()) {
            return;
        }

        // Check if view is favorite button
        if (v == mFavorite) {
            FavoriteManager favorites = MesseFrankfurtApp.getFavoriteManager(getActivity());
            if (favorites != null) {
                // The star is refreshed from isPinned, and the change tracked, only when
                // togglePinned returns true. Otherwise the view stays as it was.
                if (favorites.togglePinned(mSession)) {
                    setFavorite(favorites.isPinned(mSession));

                    // Track the watch list change
                    trackAction("session_watchlist", "ECOM_8", String.format("session_%s", mSession.getTitle()));
                }
            }
        } else if (v == mBackButton) {

            if (getActivity() != null) {
                // Back handling is delegated to the host activity, which decides whether this
                // fragment is popped or the activity finishes.
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Displays the session as favorite or not.
     *
     * @param favorite true if the session shall be a favorite.
     */
    public void setFavorite(boolean favorite) {
        // The activated state and the tint change together. A favorite gets the highlight color as
        // a color filter, and passing null removes the filter so the drawable's own colors show.
        mFavoriteStar.setActivated(favorite);

        if (favorite) {
            mFavoriteStar.setColorFilter(getHighlightColor());
        } else {
            mFavoriteStar.setColorFilter(null);
        }
    }

    @Override
    public void onIconClick(IListContent content) {

        // Icon clicks are forwarded to the host activity only if it implements the list content
        // click listener; otherwise they are dropped.
        if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(content);
        }
    }

    /**
     * The weekday prefix and the short date are both formatted in UTC. A
     * null date leaves just the line break and the time range. The result always contains the line
     * break, so it is never null or empty.
     */
    private String getCompleteTime(Date date, String startTime, String endTime) {
        // The pattern "EEE, " yields the abbreviated weekday, a comma and a space, and the short
        // date is appended. With start "09:00" and end "10:30", the second line reads "09:00 -
        // 10:30". Using UTC keeps the shown day independent of the device time zone.
        SimpleDateFormat complete = new SimpleDateFormat("EEE, ", Locale.getDefault());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        complete.setTimeZone(TimeZone.getTimeZone("UTC"));
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String completeTime = "";

        if (date != null) {
            completeTime = complete.format(date) + day.format(date);
        }

        completeTime = completeTime + "\n" + startTime + " - " + endTime;

        return completeTime;
    }

    private void saveDateInCalendar(Date startTime, Date endTime) {
        // Unless both dates are present, no intent is sent and nothing happens.
        if (startTime != null && endTime != null) {
            TimeZone tZ = TimeZone.getTimeZone("Europe/Berlin");
            // The Berlin offset is taken at the start instant and subtracted from both times, so
            // the duration is unchanged. During summer time the offset is two hours, so a start of
            // 10:00 UTC is passed as 08:00 UTC; in winter the shift is one hour.
            long berlinOffset = tZ.getOffset(startTime.getTime());
            long timeStart = startTime.getTime() - berlinOffset;
            long timeEnd = endTime.getTime() - berlinOffset;

            // ACTION_EDIT with the calendar event item type opens an event editor prefilled from
            // the extras below, where the user confirms the entry.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", timeStart);

            // An end time of zero or less is left out of the extras.
            if (timeEnd > 0) {
                intent.putExtra("endTime", timeEnd);
            }

            intent.putExtra("allDay", false);
            if (mSession != null) {
                String title = mSession.getTitle();
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("title", title);
                }

                String description = mSession.getDescription();
                if (description != null && !description.isEmpty()) {
                    // The HTML description is reduced to plain text, so the calendar receives a
                    // string without markup.
                    intent.putExtra("description", Html.fromHtml(description).toString());
                }

                String location = mSession.getLocation();
                if (location != null && !location.isEmpty()) {
                    intent.putExtra("eventLocation", location);
                }
            }

            startActivity(intent);
        }
    }

    /**
     * Returns the loaded session, which is null until setSessionId has found one.
     */
    public Session getSession() {
        return mSession;
    }

    @Override
    public void onAlphaChanged(float alpha) {
        if (mNameLayoutSticky != null && mCollapsingToolbarLayout != null) {
            // The sticky header is shown only when the reported alpha is exactly 1.0, and every
            // other value hides it. The null checks cover the sticky title row and the collapsing
            // toolbar, while the visibility change applies to the whole sticky header.
            if (alpha == 1.0f) {
                mStickyHeader.setVisibility(View.VISIBLE);
            } else {
                mStickyHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTextSizeChanged(float size) {
        if (mName != null && mNameSticky != null) {
            // Both titles are scaled by one minus the reported size, so a size of 0.25 shrinks
            // each to 75 percent and a size of 0 leaves them at full size.
            mName.setScaleX(1.0f - size);
            mName.setScaleY(1.0f - size);

            mNameSticky.setScaleX(1.0f - size);
            mNameSticky.setScaleY(1.0f - size);
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
