/*
 * Shows one event contact on a screen with a collapsing header: its icon, name, company block and
 * HTML vita. setContact must run before the view is created, because onCreateView renders the
 * stored contact once, after every view field has been looked up. While the header scrolls, an
 * AppBarLayoutScrollListener feeds onAlphaChanged and onTextSizeChanged, which blend the header
 * toward black, switch the name colors and shrink the name. Each empty contact field hides its own
 * view, and the back button and company link hand off to the hosting activity and openLink.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

/**
 * Acts as its own click listener for the back button and as the app bar listener that receives the
 * header's collapse progress.
 */
public class EventContactDetailFragment extends AbstractBaseFragment implements View.OnClickListener,
        AppBarLayoutScrollListener.AppBarListener {

    // layout elements
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearLayout mNameLayoutSticky;
    private TextView mNameSticky;
    private ImageView mImage;
    private LinearLayout mNameLayout;
    private TextView mName;
    private ImageView mBackButton;

    private LinearLayout mCompanyLayout;
    private TextView mCompany;
    private TextView mPosition;
    private TextView mCompanyUrl;

    private LinearLayout mContactVitaLayout;
    private TextView mContactVita;

    /**
     * Read only by the company link handler, which needs the event title; while it is null that
     * link does nothing.
     */
    private Event mEvent;
    /**
     * Set by setContact and rendered once when the view is created, so changing it later does not
     * update a view already on screen.
     */
    private Event.EventContact mContact;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return The new created instance.
     */
    public static EventContactDetailFragment newInstance() {
        return new EventContactDetailFragment();
    }

    /*----------------------------------------------------------------------------------------------
     * BASE FUNCTIONALITY
     *--------------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_contact_details, container, false);

        // get layout elements
        mAppBarLayout = view.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout);
        mNameLayoutSticky = view.findViewById(R.id.nameLayoutSticky);
        // Looked up inside its parent layout because mNameLayout holds a second view with the same
        // toolbar_title id, so a search from the root could return the other one.
        mNameSticky = mNameLayoutSticky.findViewById(R.id.toolbar_title);
        mImage = view.findViewById(R.id.contactImage);
        mNameLayout = view.findViewById(R.id.nameLayout);
        mName = mNameLayout.findViewById(R.id.toolbar_title);

        // add scroll listener and back button listener
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));
        // The listener keeps this fragment and calls onAlphaChanged and onTextSizeChanged as the
        // app bar offset changes.
        mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // company details
        mCompanyLayout = view.findViewById(R.id.companyLayout);
        mCompany = view.findViewById(R.id.companyText);
        mPosition = view.findViewById(R.id.positionText);
        mCompanyUrl = view.findViewById(R.id.companyUrklText);

        // contact vita
        mContactVitaLayout = view.findViewById(R.id.vitaLayout);
        mContactVita = view.findViewById(R.id.vitaText);

        // show the contact details
        showContactDetails(mContact);

        // Rendering happens just before returning, so every view field above must already be
        // assigned; onAlphaChanged, reached from showContactDetails, skips its work while any
        // header field it uses is still null.
        return view;
    }

    /**
     * Stores the event and contact for the next onCreateView; call it right after newInstance and
     * before the fragment's view is built.
     */
    public void setContact(Event event, Event.EventContact contact) {
        mEvent = event;
        mContact = contact;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*----------------------------------------------------------------------------------------------
     * VIEW MODIFICATION
     *--------------------------------------------------------------------------------------------*/

    /**
     * Shows the contact details.
     *
     * @param contact The contact to show.
     */
    private void showContactDetails(Event.EventContact contact) {
        // get app instance
        MesseFrankfurtApp app = getFairApp();

        // A null contact, app or fair configuration leaves every view exactly as inflated, with
        // nothing filled in and nothing hidden.
        if (contact != null && app != null && getFairConfiguration() != null) {
            // With no icon URL the whole app bar is removed and the header is forced into its
            // collapsed look instead.
            if (!TextUtils.isEmpty(contact.getDisplayIconUrl())) {
                // load logo
                app.loadLogoInto(getFairConfiguration().buildEventImageUrl(contact.getDisplayIconUrl()), mImage);
            }
            else {
                // hide image
                mAppBarLayout.setVisibility(View.GONE);
                // Passing 1 makes onAlphaChanged show the sticky name row with white text on an
                // opaque black background, so the name stays visible without the app bar.
                onAlphaChanged(1f);
            }

            // get theme color
            int highlightColor = getHighlightColor();

            // set name
            String name = contact.getFullName();
            // A null name leaves both name views at their layout text, while an empty string is
            // still set.
            if (name != null) {
                mName.setText(name);
                mNameSticky.setText(name);
            }

            // color back button
            mBackButton.setColorFilter(calculateTextColor(highlightColor));
            mBackButton.setTag("white");

            // check for address
            final String company = contact.getCompany();
            final String position = contact.getPosition();
            final String companyUrl = contact.getCompanyUrl();
            // Becomes true when any of company, position or URL is shown; if none of them is, the
            // whole company block is hidden further down.
            boolean addressAvailable = false;

            if (company != null && !company.isEmpty()) {
                mCompany.setText(company);
                addressAvailable = true;
            }
            else {
                // company not available --> hide
                mCompany.setVisibility(View.GONE);
            }

            if (position != null && !position.isEmpty()) {
                mPosition.setText(position);
                addressAvailable = true;
            }
            else {
                // position not available --> hide
                mPosition.setVisibility(View.GONE);
            }

            if (companyUrl != null && !companyUrl.isEmpty()) {
                mCompanyUrl.setText(companyUrl);
                // The link takes the theme highlight color to set it apart from the plain company
                // and position text.
                mCompanyUrl.setTextColor(highlightColor);

                // set OnClickListener for url
                mCompanyUrl.setOnClickListener(view -> {
                    // Checked at tap time, since the tap can arrive after the fragment is detached
                    // or before an event is set; in either case nothing happens.
                    if (isAdded() && mEvent != null) {
                        openLink(companyUrl, mEvent.getTitle());
                    }
                });

                addressAvailable = true;
            }
            else {
                // company url not available --> hide
                mCompanyUrl.setVisibility(View.GONE);
            }

            if (!addressAvailable) {
                // no address available --> hide layout
                mCompanyLayout.setVisibility(View.GONE);
            }

            // vita
            String vita = contact.getVita();
            if (vita != null && !vita.isEmpty()) {
                // The vita is parsed as HTML, and LinkMovementMethod on the next line makes the
                // links inside it respond to taps.
                mContactVita.setText(Html.fromHtml(vita));
                mContactVita.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                // vita not available --> hide layout
                mContactVitaLayout.setVisibility(View.GONE);
            }
        }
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
        // Only the back button is wired to this listener here; isAdded stops a late click from
        // reaching an activity after detachment.
        if (v == mBackButton && isAdded()) {
            // get activity and go back
            Activity activity = getActivity();

            if (activity != null) {
                activity.onBackPressed();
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

    /**
     * Gets the contact.
     *
     * @return The contact.
     */
    public Event.EventContact getContact() {
        return mContact;
    }

    /*----------------------------------------------------------------------------------------------
     * NON API CALLBACK HANDLER
     *--------------------------------------------------------------------------------------------*/

    @Override
    public void onAlphaChanged(float alpha) {
        // react on alpha changes
        if (mNameLayout != null && mName != null &&
                mNameLayoutSticky != null && mNameSticky != null && mCollapsingToolbarLayout != null) {
            // Alpha 0 means fully expanded. Background, text colors, scrim, toolbar alpha and
            // sticky visibility are all reset here.
            if (alpha == 0f) {
                mNameLayout.setBackgroundColor(Color.WHITE);
                mName.setTextColor(getResources().getColor(R.color.light_black));
                mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(Color.BLACK, 0));
                mCollapsingToolbarLayout.setAlpha(1f);
                mNameLayoutSticky.setVisibility(View.GONE);
            } else {
                mNameLayout.setBackgroundColor(Color.BLACK);

                // alpha for text colors
                float alpha2 = alpha * 255;
                // alpha2 is alpha scaled to 0 to 255, so the text turns white once alpha exceeds
                // 120/255, about 0.47. For example alpha 0.5 gives 127.5, which means white text,
                // a scrim alpha of 127 after the int cast and a toolbar alpha of 0.5.
                if (alpha2 > 120) {
                    // set white color
                    mName.setTextColor(Color.WHITE);
                    mNameSticky.setTextColor(Color.WHITE);
                }
                else {
                    // set black color
                    mName.setTextColor(getResources().getColor(R.color.light_black));
                    mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                }

                // set scrim color
                int scrimColor = ColorUtils.setAlphaComponent(Color.BLACK, (int)alpha2);
                // The same black with alpha alpha2 fills the scrim and both name rows, so the rows
                // blend with the collapsing header.
                mCollapsingToolbarLayout.setContentScrimColor(scrimColor);
                // Fades the collapsing toolbar content out as the scrim fades in, reaching full
                // transparency at alpha 1.
                mCollapsingToolbarLayout.setAlpha(1f - alpha);

                // set background color
                mNameLayout.setBackgroundColor(scrimColor);
                mNameLayoutSticky.setBackgroundColor(scrimColor);

                // set text layout visibility
                if (alpha == 1f) {
                    // The sticky row appears only at exactly 1, which the no-icon path forces; any
                    // smaller nonzero value keeps it hidden.
                    mNameLayoutSticky.setVisibility(View.VISIBLE);
                }
                else {
                    mNameLayoutSticky.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Scales both name views by 1 minus the reported value, so 0.3 gives 70% size and 1 shrinks
     * them to nothing.
     */
    @Override
    public void onTextSizeChanged(float alpha) {
        // react on alpha changes
        if (mName != null && mNameSticky != null) {
            // scale text size
            mName.setScaleX(1f - alpha);
            mName.setScaleY(1f - alpha);
            mNameSticky.setScaleX(1f - alpha);
            mNameSticky.setScaleY(1f - alpha);
        }
    }

    /*----------------------------------------------------------------------------------------------
     * DATA HANDLING
     *--------------------------------------------------------------------------------------------*/

    @Override
    public int getFragmentType() {
        // Reports this screen to the base fragment as a details type.
        return TYPE_DETAILS;
    }
}
