package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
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
 * Detail screen for one event. The event id is read from the "id" argument on every resume, so the
 * details are looked up and bound again each time the fragment comes back.
 */
public class EventDetailsFragment extends AbstractBaseFragment implements View.OnClickListener,
                                                                            IListContent.OnClickListener,
                                                                            AppBarLayoutScrollListener.AppBarListener {
    // layout elements
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearLayout mStickyHeader;
    private LinearLayout mNameLayoutSticky;
    private TextView mNameSticky;
    private ImageView mEventLogo;
    private LinearLayout mNameLayout;
    private TextView mName;
    private ImageView mBackButton;

    private TextView mEventShortDescription;
    private View mEventDescriptionDivider;

    private LinearLayout mTimeLayout;
    private TextView mTime;

    private LinearLayout mLanguageLayout;
    private TextView mLanguage;
    private TextView mSimTranslations;

    private LinearLayout mLocationLayout;
    private TextView mLocation;

    private LinearLayout mEventDescriptionLayout;
    private TextView mEventDescription;

    private LinearLayout mContactLayout;
    private RecyclerView mContactRecyclerView;
    private ListContentRecyclerViewAdapter mContactAdapter;

    private Event mEvent;
    private CommonActions mCommonActions;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return The new created instance.
     */
    public static EventDetailsFragment newInstance() {
        return new EventDetailsFragment();
    }

    /*----------------------------------------------------------------------------------------------
     * BASE FUNCTIONALITY
     *--------------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);
        int highlightColor = getHighlightColor();
        // The header text color is derived from the primary color so that the title stays readable
        // on the primary-colored header.
        int headerTextColor = calculateTextColor(getPrimaryColor());

        // get layout elements
        mAppBarLayout = view.findViewById(R.id.app_bar);
        mAppBarLayout.setBackgroundColor(Color.WHITE);
        mCollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout);
        mCollapsingToolbarLayout.setContentScrimColor(getPrimaryColor());
        mStickyHeader = view.findViewById(R.id.stickyHeader);
        mStickyHeader.setBackgroundColor(getPrimaryColor());
        mNameLayoutSticky = view.findViewById(R.id.nameLayoutSticky);
        mNameSticky = mNameLayoutSticky.findViewById(R.id.toolbar_title);
        mNameSticky.setTextColor(headerTextColor);
        mNameLayout = view.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(getPrimaryColor());
        mName = mNameLayout.findViewById(R.id.toolbar_title);
        mName.setTextColor(headerTextColor);

        mEventLogo = view.findViewById(R.id.eventImage);

        // add scroll listener and back button listener
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));
        mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // short description
        mEventShortDescription = view.findViewById(R.id.shortEventDescription);
        mEventDescriptionDivider = view.findViewById(R.id.eventDescriptionDivider);

        // common actions
        mCommonActions = new CommonActions(view, this, highlightColor);

        // event time
        mTimeLayout = view.findViewById(R.id.timeLayout);
        mTimeLayout.setOnClickListener(this);
        mTime = view.findViewById(R.id.timeText);

        // language
        mLanguageLayout = view.findViewById(R.id.languageLayout);
        mLanguage = view.findViewById(R.id.languageText);
        mSimTranslations = view.findViewById(R.id.simTransText);

        // location
        mLocationLayout = view.findViewById(R.id.eventLocationLayout);
        mLocation = view.findViewById(R.id.eventLocation);

        // event description
        mEventDescriptionLayout = view.findViewById(R.id.eventDescriptionLayout);
        mEventDescription = view.findViewById(R.id.eventDescription);

        // contact data
        mContactLayout = view.findViewById(R.id.contactLayout);
        mContactRecyclerView = view.findViewById(R.id.contactList);
        // content size will not change
        mContactRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // disable scrolling
        mContactRecyclerView.setNestedScrollingEnabled(false);

        // add divider
        if (getContext() != null) {
            // add divider including padding
            RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setPadding(R.dimen.mini_spacing)
                    .setColorResource(R.color.divider)
                    .build();

            mContactRecyclerView.addItemDecoration(itemDecoration);
        }

        return view;
    }

    /**
     * A missing bundle or id still calls setEventId with null, which keeps the previously loaded
     * event and shows it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // get arguments
        String eventId = null;
        Bundle bundle = getArguments();

        if (bundle != null) {
            eventId = bundle.getString("id");
        }

        // setId and show this event
        setEventId(eventId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*----------------------------------------------------------------------------------------------
     * VIEW MODIFICATION
     *--------------------------------------------------------------------------------------------*/

    /**
     * Sets the event id.
     *
     * @param eventId The new event id.
     */
    public void setEventId(String eventId) {
        // get app instance
        MesseFrankfurtApp app = getFairApp();

        // init event
        if (app != null && eventId != null) {
            DataModelManager modelManager = app.getDataModelManager();

            if (modelManager != null) {
                // get event from model manager
                mEvent = modelManager.getEvent(eventId);
            }
        }

        // When no lookup happens (null id, app or model manager), mEvent keeps its previous value
        // and that event is shown again; if none was ever loaded, nothing is shown.
        if (mEvent != null) {
            checkForAppointment(mEvent);

            // show event details
            showEventDetails(mEvent);

            mCommonActions.init(mEvent, app);
        }
    }

    /**
     * Shows the event details.
     *
     * @param event The event to show.
     */
    private void showEventDetails(Event event) {
        // get app instance
        MesseFrankfurtApp app = getFairApp();

        if (event != null && app != null) {
            // get theme color
            int highlightColor = getHighlightColor();

            // set name
            String name = event.getDisplayTitle();
            if (name != null && !name.isEmpty()) {
                mName.setText(name);
                mNameSticky.setText(name);
            }

            // event image
            String logoUrl = event.getImage();

            // Without an image URL the header is hidden and forced into its collapsed state, with
            // the sticky title shown and the primary-colored scrim applied.
            if (logoUrl != null) {
                // load image
                app.loadEventImageInto(logoUrl, mEventLogo);
            }
            else {
                // update back button color and hide image
                mBackButton.setColorFilter(calculateTextColor(highlightColor));
                mAppBarLayout.setVisibility(View.GONE);
                onAlphaChanged(1f);
            }

            String contactTime = getCompleteTime(event.getParsedStartDate(), event.getStartTime(), event.getEndTime());

            if (contactTime.length() > 0) {
                mTime.setText(contactTime);
                mTime.setTextColor(highlightColor);
            }
            else {
                // event time not available --> hide layout
                mTimeLayout.setVisibility(View.GONE);
            }

            // language
            String language = mEvent.getLanguage();
            List<String> simTranslations = mEvent.getSimultaneousTranslations();
            boolean simTranslationAvailable;

            if (simTranslations != null && simTranslations.size() > 0) {
                simTranslationAvailable = true;
            }
            else {
                simTranslationAvailable = false;
            }

            // The language row is hidden only when there is neither a language nor a translation.
            // For example, "German" with [English, French] shows "German + " followed by "English,
            // French"; the separator is added only when both parts are present.
            if (TextUtils.isEmpty(language) && !simTranslationAvailable) {
                // language not available --> hide layout
                mLanguageLayout.setVisibility(View.GONE);
            }
            else {
                // set language
                mLanguageLayout.setVisibility(View.VISIBLE);

                // set language
                if (!TextUtils.isEmpty(language)) {
                    // check for simultaneous translations available
                    if (simTranslationAvailable) {
                        // append separator for simultaneous translations
                        language += " + ";
                    }

                    mLanguage.setText(language);
                }
                else {
                    mLanguage.setVisibility(View.GONE);
                }

                // set simultaneous translations
                if (simTranslationAvailable) {
                    mSimTranslations.setText(TextUtils.join(", ", simTranslations));
                }
                else {
                    mSimTranslations.setVisibility(View.GONE);
                }
            }

            // location
            FairConfiguration fairConfiguration = getFairConfiguration();
            String location = event.getLocation();
            boolean checkHall = true;

            // The location is shown only when a fair configuration exists as well, because the
            // hall check below needs it; otherwise the row is hidden and the hall check is
            // skipped.
            if (location != null && !location.isEmpty() && fairConfiguration != null) {
                mLocation.setText(location);
            }
            else {
                // no location available --> hide
                mLocationLayout.setVisibility(View.GONE);
                mLocation.setTextColor(getResources().getColor(R.color.light_black));
                checkHall = false;
            }

            if (checkHall) {
                // check hall --> set open map if active hall
                if (fairConfiguration.isActiveHall(event.getHall())) {
                    // set color
                    mLocation.setTextColor(highlightColor);

                    // set click listener
                    mLocation.setOnClickListener(v -> {
                        if (mEvent != null) {
                            // Tracking needs mEvent, but the hall plan opens either way, using the
                            // event that was bound when the details were shown.
                            trackAction("event_scheduling", "27", "ort_" + mEvent.getTitle());
                        }

                        openHallPlan(event.getHall(), event.getBoothId(), event);
                    });
                }
                else {
                    // hall not active --> default color
                    mLocation.setTextColor(getResources().getColor(R.color.light_black));
                }
            }

            // remove the description layout only if short and long description are empty
            String shortDescription = event.getShortDescription();
            // The outer description block is hidden only when both texts are empty. The shared
            // divider goes as soon as either one is empty.
            boolean removeEventDescription = true;

            if (shortDescription != null && !shortDescription.isEmpty()) {
                removeEventDescription = false;
                // create tags from html string. This is necessary to display lists correctly
                mEventShortDescription.setText(Html.fromHtml(shortDescription));
                mEventShortDescription.setLinkTextColor(highlightColor);
            }
            else {
                mEventShortDescription.setVisibility(View.GONE);
                mEventDescriptionDivider.setVisibility(View.GONE);
            }

            String description = event.getDescription();

            if (description != null && !description.isEmpty()) {
                removeEventDescription = false;
                // create tags from html string. This is necessary to display lists correctly
                mEventDescription.setText(Html.fromHtml(description));
                mEventDescription.setLinkTextColor(highlightColor);
            }
            else {
                mEventDescription.setVisibility(View.GONE);
                mEventDescriptionDivider.setVisibility(View.GONE);
            }

            if (removeEventDescription) {
                mEventDescriptionLayout.setVisibility(View.GONE);
            }

            // contact persons
            List<IListContent> eventContact = new ArrayList<>(event.getContact());

            if (mContactRecyclerView != null && eventContact.size() > 0) {
                // use a new adapter
                mContactAdapter =
                        new ListContentRecyclerViewAdapter(app, eventContact, this, R.layout.list_item_event_contact);
                // set adapter
                mContactRecyclerView.setAdapter(mContactAdapter);
            }
            else {
                // no contact available --> hide layout
                mContactLayout.setVisibility(View.GONE);
            }

        }
    }

    /*
     * Adds a new event appointment to the calendar.
     */
    @Override
    public void addAppointment(IListContent content) {
        // Both times are shifted back by the Europe/Berlin offset in effect at the start instant.
        // With summer time that offset is 7,200,000 ms, so begin and end each move two hours
        // earlier.
        if (content instanceof Event) {
            Event event = (Event)content;

            // get start and end date
            Date startDate = event.getParsedStartDate();
            Date endDate = event.getParsedEndDate();

            if (startDate == null || endDate == null) {
                // no dates are available
                return;
            }

            TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");

            long startTime = startDate.getTime();
            long timeZoneOffset = timeZone.getOffset(startTime);

            // apply timezone offset
            long endTime = endDate.getTime() - timeZoneOffset;

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime - timeZoneOffset);

            // An end time that is zero or negative after the shift is left out, and the calendar
            // app then picks its own end.
            if (endTime > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            }

            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

            // set title if available
            String title = event.getTitle();
            if (title != null && !title.isEmpty()) {
                intent.putExtra(CalendarContract.Events.TITLE, title);
            }

            // The event id is appended after a separator, as "\n\n---\n\nfilter-reference: <id>".
            // With no description, the calendar text consists of this reference alone.
            String filterReference = String.format("\n\n---\n\n%s: %s", "filter-reference", content.getId());

            // set description if available
            String description = event.getDescription();
            if (!TextUtils.isEmpty(description)) {
                // create tags from html string. This is necessary to display lists correctly
                description = String.format("%s%s", Html.fromHtml(description).toString(), filterReference);
            }
            else {
                description = filterReference;
            }

            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

            // set location if available
            String location = event.getLocation();
            if (location != null && !location.isEmpty()) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }

            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check for calendar permission
        if (requestCode == 5 && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).askForPermission(Manifest.permission.READ_CALENDAR, MainActivity.PERMISSION_REQUEST_READ_CALENDAR,
                    getString(R.string.permission_denied_title),
                    getString(R.string.permission_read_calendar_text));
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // is calendar permission granted if so --> go ahead with the previous action
        if (requestCode == 5) {
            // Once the permission is granted, the appointment check is repeated for the current
            // event.
            checkForAppointment(mEvent);
        }
    }

    /**
     * Gets the complete time from start date, start time and end time.
     *
     * @param startDate The start date.
     * @param startTime The start time.
     * @param endTime The end time.
     * @return The complete time for output.
     */
    private String getCompleteTime(Date startDate, String startTime, String endTime) {
        // create weekday SimpleDateFormat
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, ", Locale.getDefault());

        // get date format
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // The weekday and the short date are both formatted in UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String timeString = "";
        String dateString = "";

        if (startDate != null) {
            dateString = timeFormat.format(startDate) + dateFormat.format(startDate);
        }

        if (!TextUtils.isEmpty(startTime)) {
            timeString = startTime;
        }

        if (!TextUtils.isEmpty(endTime)) {
            timeString += (timeString.isEmpty() ? "" : " - ") + endTime;
        }

        if (dateString.isEmpty() || timeString.isEmpty()) {
            return dateString + timeString;
        }

        return dateString + "\n" + timeString;
    }

    /*----------------------------------------------------------------------------------------------
     * INTERACTION HANDLER
     *--------------------------------------------------------------------------------------------*/

    /**
     * Method used to handle click-events.
     *
     * @param v The view invoking the callback.
     */
    @Override
    public void onClick(View v) {
        if (isAdded()) {
            Activity activity = getActivity();

            if (activity != null) {
                if (v == mBackButton) {
                    // back button
                    activity.onBackPressed();
                }
                else if (v == mTimeLayout) {
                    // event time --> add appointment
                    if (mCommonActions != null) {
                        mCommonActions.onAppointment();
                    }
                }
            }
        }
    }

    /*----------------------------------------------------------------------------------------------
     * GETTERS / SETTERS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Gets the Event.
     *
     * @return The event.
     */
    public Event getEvent() {
        return mEvent;
    }

    /*----------------------------------------------------------------------------------------------
     * NON API CALLBACK HANDLER
     *--------------------------------------------------------------------------------------------*/

    @Override
    public void onAlphaChanged(float alpha) {
        // react on alpha changes
        if (mStickyHeader != null && mCollapsingToolbarLayout != null && mAppBarLayout != null &&
                mBackButton != null) {
            // Alpha 0 means fully expanded; the app bar background, back button, scrim, toolbar
            // alpha and sticky header are reset.
            if (alpha == 0f) {
                // white bar layout
                mAppBarLayout.setBackgroundColor(Color.WHITE);
                mBackButton.setColorFilter(getResources().getColor(R.color.light_black));
                mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(getPrimaryColor(), 0));
                mCollapsingToolbarLayout.setAlpha(1f);
                mStickyHeader.setVisibility(View.GONE);
            }
            else {
                // alpha for text colors
                float alpha2 = alpha * 255;
                // Same threshold as the text colors elsewhere: 120 of 255, about alpha 0.47.
                if (alpha2 > 120) {
                    // set text color matching the primary color
                    mBackButton.setColorFilter(calculateTextColor(getPrimaryColor()));
                }
                else {
                    // set black color
                    mBackButton.setColorFilter(getResources().getColor(R.color.light_black));
                }

                // set scrim color
                int scrimColor = ColorUtils.setAlphaComponent(getPrimaryColor(), (int)alpha2);
                mCollapsingToolbarLayout.setContentScrimColor(scrimColor);
                // set background color
                mAppBarLayout.setBackgroundColor(scrimColor);

                // fade the collapsing toolbar twice as fast
                float modifiedAlpha = 1f - alpha * 2f;

                mCollapsingToolbarLayout.setAlpha(modifiedAlpha);

                // set text layout visibility
                if (alpha == 1f) {
                    mStickyHeader.setVisibility(View.VISIBLE);
                }
                else {
                    mStickyHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onTextSizeChanged(float alpha) {
        // react on alpha changes
        if (mName != null && mNameSticky != null) {
            // scale text size
            mName.setScaleX(1f - alpha);
            mName.setScaleY(1f - alpha);
            mNameSticky.setScaleX(1f - alpha);
            mNameSticky.setScaleY(1f - alpha);
            // scale image
            mEventLogo.setScaleX(1f - alpha * 2f);
            mEventLogo.setScaleY(1f - alpha * 2f);
        }
    }

    @Override
    public void onListContentClick(IListContent content) {
        // contact clicked
        if (mEvent != null && content instanceof Event.EventContact && mEvent.getContact() != null) {
            EventContactDetailFragment eventContactDetail = EventContactDetailFragment.newInstance();

            // contact clicked
            int idx = mEvent.getContact().indexOf(content);

            if (idx >= 0) {
                // set event and contact
                eventContactDetail.setContact(mEvent, mEvent.getContact().get(idx));
                // show contact detail
                showFragment(eventContactDetail);
            }
        }
    }

    /**
     * Typed clicks are not handled on this screen.
     */
    @Override
    public void onListContentClick(String type, String action, IListContent content) {

    }

    /*----------------------------------------------------------------------------------------------
     * DATA HANDLING
     *--------------------------------------------------------------------------------------------*/

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
