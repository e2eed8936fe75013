/*
 * Shows one session contact. onResume reads the "id" argument and passes it to setContactId, which
 * looks the contact up through the app's DataModelManager. When a contact is found,
 * showContactDetails fills the header image, the name, company, vita, country and the list of
 * sessions. AppBarListener callbacks pass a collapse fraction to onAlphaChanged and
 * onTextSizeChanged, which fade the header into a black scrim, scale the name and show a sticky
 * name row once the header is fully collapsed. The views are bound in onCreateView, so the display
 * methods rely on it having run. Session row and icon clicks are passed on to the host activity
 * when it implements IListContent.OnClickListener.
 */
package com.misalia.messefrankfurt.ui.fragment;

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

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SpeakerSession;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.util.List;

/**
 * Fragment that shows details about a session contact.
 *
 * Incoming session contact id is retrieved from getArguments method with
 * the "id" key.
 */
public class SessionContactDetailsFragment extends AbstractBaseFragment implements
        View.OnClickListener,
        IListContent.OnClickListener,
        ListContentRecyclerViewAdapter.OnIconClickListener,
        AppBarLayoutScrollListener.AppBarListener {

    public final static String INTENT_TAG_SESSION_CONTACT = "SessionContactDetailsFragment";

    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView mImage;
    private TextView mNameSticky;
    private LinearLayout mNameLayoutSticky;

    private LinearLayout mNameLayout;
    private TextView mName;

    private ImageView mBackButton;
    /**
     * The contact currently shown. It also supplies the id used to fetch its sessions, and it
     * stays set between setContactId calls unless a lookup replaces it.
     */
    private SessionContact mSessionContact;

    private LinearLayout mCompanyLayout;
    private TextView mCompanyText;
    private LinearLayout mVitaLayout;
    private TextView mVitaText;

    private LinearLayout mCountryLayout;
    private TextView mCountryText;

    private LinearLayout mSessionsLayout;
    private RecyclerView mSessionRecyclerView;
    /**
     * A new adapter is built each time a contact with sessions is shown.
     */
    private SessionStickyViewAdapter<SpeakerSession> mSessionAdapter;

    public static SessionContactDetailsFragment newInstance() {
        SessionContactDetailsFragment fragment = new SessionContactDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Grey divider drawn between session rows, with mini_spacing padding.
        DividerDecoration dividerDecorationGrey = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        View view = inflater.inflate(R.layout.fragment_session_contact_details, container, false);

        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);

        mNameLayoutSticky = (LinearLayout) view.findViewById(R.id.nameLayoutSticky);
        // Both name layouts contain a view with the id toolbar_title, so each lookup is scoped to
        // its own layout to get two separate TextViews.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);

        mImage = (ImageView) view.findViewById(R.id.contactImage);

        mNameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);

        // Registers this fragment as the AppBarListener, so scrolling the app bar drives
        // onAlphaChanged and onTextSizeChanged.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));

        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mCompanyLayout = (LinearLayout) view.findViewById(R.id.companyLayout);
        mCompanyText = (TextView) view.findViewById(R.id.textCompany);

        mVitaLayout = (LinearLayout) view.findViewById(R.id.vitaLayout);
        mVitaText = (TextView) view.findViewById(R.id.textVita);

        mCountryLayout = (LinearLayout) view.findViewById(R.id.countryLayout);
        mCountryText = (TextView) view.findViewById(R.id.textCountry);

        mSessionsLayout = (LinearLayout) view.findViewById(R.id.sessionsLayout);

        mSessionRecyclerView = (RecyclerView) view.findViewById(R.id.sessionList);
        mSessionRecyclerView.setHasFixedSize(true);
        mSessionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSessionRecyclerView.addItemDecoration(dividerDecorationGrey);
        // Nested scrolling is turned off so the enclosing scroll container moves the session list
        // together with the rest of the details.
        mSessionRecyclerView.setNestedScrollingEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. With no arguments, null is passed and setContactId redisplays
        // whatever contact is already held.
        String exhibitorId = null;
        Bundle bundle = getArguments();
        if (bundle != null) exhibitorId = bundle.getString("id");

        setContactId(exhibitorId);
    }

    //=================================================================================
    //update contact details when the contact id is set or changed
    //=================================================================================
    private void showContactDetails(SessionContact exhibitor) {

        MesseFrankfurtApp app = getFairApp();
        FairConfiguration fairConfig = getFairConfiguration();
        // Returns without touching the views when the contact, the app or the fair configuration
        // is missing, so the previous contents stay on screen.
        if (exhibitor == null || app == null || fairConfig == null) return;
        DataModelManager dataModelManager = app.getDataModelManager();

        int primaryColor = getHighlightColor();

        if (!TextUtils.isEmpty(exhibitor.getDisplayIconUrl())) {
            // When a contact has an image, the header is shown again and restored to its expanded
            // look.
            app.loadEventImageInto(exhibitor.getDisplayIconUrl(), mImage);
            // Restore the expanded look in case a previous contact without image collapsed it.
            if (mAppBarLayout.getVisibility() != View.VISIBLE) {
                mAppBarLayout.setVisibility(View.VISIBLE);
                mAppBarLayout.setExpanded(true, false);
                mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(Color.BLACK, 0));
                mCollapsingToolbarLayout.setAlpha(1.0f);
                mNameLayoutSticky.setVisibility(View.GONE);
                mName.setTextColor(getResources().getColor(R.color.light_black));
                mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                onAlphaChanged(0.0f);
            }
        } else {
            // With no image, the whole app bar is hidden and onAlphaChanged(1.0f) applies the
            // fully collapsed styling: white name text, opaque black backgrounds and a visible
            // sticky name row.
            mAppBarLayout.setVisibility(View.GONE);
            onAlphaChanged(1.0f);
        }

        String name = exhibitor.getFullNameWithTitle();
        // A null name leaves the previous contact's name in both TextViews.
        if (name != null) {
            mName.setText(name);
            mNameSticky.setText(name);
        }

        String company = exhibitor.getCompany();
        mCompanyText.setText(company);
        mCompanyLayout.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);

        String vita = exhibitor.getVita();
        // The vita is rendered as HTML and is only set when non-empty, so a hidden vita section
        // may still hold the previous text.
        if (!TextUtils.isEmpty(vita)) mVitaText.setText(Html.fromHtml(vita));
        mVitaLayout.setVisibility(TextUtils.isEmpty(vita) ? View.GONE : View.VISIBLE);

        String country = exhibitor.getCountry();
        mCountryText.setText(country);
        mCountryLayout.setVisibility(TextUtils.isEmpty(country) ? View.GONE : View.VISIBLE);

        IListContent.OnClickListener l = getListContentOnClickListener();
        // Sessions are fetched by mSessionContact's id rather than by the parameter; the two are
        // the same object when called from setContactId. The result is used without a null check.
        List<SpeakerSession> sessions = dataModelManager.getSessionsByContactId(mSessionContact.getId());
        if (sessions.size() > 0) {
            mSessionAdapter = new SessionStickyViewAdapter<SpeakerSession>(app, sessions, l, R.layout.list_item_session, primaryColor);
            mSessionRecyclerView.setAdapter(mSessionAdapter);
            mSessionsLayout.setVisibility(View.VISIBLE);
        } else {
            // The sessions section is hidden when the contact has no sessions.
            mSessionsLayout.setVisibility(View.GONE);
        }
    }

    //sets the contact id to show; keeps the previous contact when it cannot be looked up
    public void setContactId(String exhibitorId) {

        MesseFrankfurtApp app = getFairApp();
        DataModelManager dataModelManager;

        if (app != null) {
            if (exhibitorId != null) {
                if ((dataModelManager = app.getDataModelManager()) != null) {
                    // The lookup result replaces mSessionContact even when it is null, and the
                    // check below then skips display. The previous contact is kept only when the
                    // app, the id or the manager is null.
                    mSessionContact = dataModelManager.getSessionContactById(exhibitorId);
                }
            }
        }

        if (mSessionContact != null) {
            showContactDetails(mSessionContact);
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks that arrive while the fragment is not attached.
        if (false == isAdded()) return;

        if (view == mBackButton) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * This overload does nothing and is not marked as an override.
     */
    public void onListContentClick(String listTag, String type, IListContent listContent) {
    }

    @Override
    public void onListContentClick(IListContent listContent) {

        // Row clicks are handled by the host activity, if it implements the listener.
        FragmentActivity act = getActivity();
        if (act instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) act).onListContentClick(listContent);
        }
    }

    @Override
    public void onIconClick(IListContent listContent) {

        // Icon taps are forwarded the same way as a row click.
        FragmentActivity act = getActivity();
        if (act instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) act).onListContentClick(listContent);
        }
    }

    public SessionContact getSessionContact() {
        return mSessionContact;
    }

    @Override
    public void onAlphaChanged(float fraction) {
        // Does nothing until every header view has been bound in onCreateView.
        if (mNameLayout != null && mName != null && mNameLayoutSticky != null &&
                mNameSticky != null && mCollapsingToolbarLayout != null) {
            // At fraction 0 the background, text colour, scrim, toolbar alpha and sticky name are
            // all reset.
            if (fraction == 0.0f) {
                mNameLayout.setBackgroundColor(Color.WHITE);
                mName.setTextColor(getResources().getColor(R.color.light_black));
                mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(Color.BLACK, 0));
                mCollapsingToolbarLayout.setAlpha(1f);
                mNameLayoutSticky.setVisibility(View.GONE);
            } else {
                mNameLayout.setBackgroundColor(Color.BLACK);
                // Maps the fraction (0 to 1) onto an alpha of 0 to 255. For example, 0.5 gives
                // 127.5, which is above 120, so the text turns white; 0.4 gives 102, so the text
                // stays dark. The switch happens at about fraction 0.47.
                float alpha = fraction * 255;
                // when use black background, should change text color to white
                if (alpha > 120) {
                    mName.setTextColor(Color.WHITE);
                    mNameSticky.setTextColor(Color.WHITE);
                } else {
                    mName.setTextColor(getResources().getColor(R.color.light_black));
                    mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
                }

                // The cast truncates, so 127.5 becomes alpha 127.
                int newColor = ColorUtils.setAlphaComponent(Color.BLACK, (int) alpha);
                mCollapsingToolbarLayout.setContentScrimColor(newColor);
                // The toolbar content fades out as the scrim fades in; at 0.3 the layout alpha is
                // 0.7.
                mCollapsingToolbarLayout.setAlpha(1 - fraction);
                mNameLayout.setBackgroundColor(newColor);
                mNameLayoutSticky.setBackgroundColor(newColor);

                // The sticky name row appears only at exactly 1.0, the fully collapsed state.
                if (fraction == 1.0f) {
                    mNameLayoutSticky.setVisibility(View.VISIBLE);
                } else {
                    mNameLayoutSticky.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onTextSizeChanged(float fraction) {
        if (mName != null && mNameSticky != null) {
            // Shrinks both names in step with the collapse. Fraction 0.25 gives a scale of 0.75,
            // and fraction 1.0 scales them to 0.
            float mSize = 1.0f - fraction;
            mName.setScaleX(mSize);
            mName.setScaleY(mSize);

            mNameSticky.setScaleX(mSize);
            mNameSticky.setScaleY(mSize);
        }
    }

    @Override
    public int getFragmentType() {
        // Reported to the base class as a details screen.
        return TYPE_DETAILS;
    }
}
