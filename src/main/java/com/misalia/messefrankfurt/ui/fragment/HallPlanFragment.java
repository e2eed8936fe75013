/*
 * Shows one hall's floor plan with a pull-down list of the active halls and a bottom sheet
 * describing whichever booth or outlet the user taps. On each resume, loadHallPlan pulls hall
 * data, booths, outlets and the exhibitor watch list from the app's DataModelManager and
 * FavoriteManager into the HallPlanView. The fragment also registers itself for toolbar-title
 * clicks and watch-list changes, and onPause removes both registrations. Tapping the title toggles
 * the hall list, and picking a hall changes mHallId and reloads the plan. A booth tap gathers and
 * labels that booth's exhibitors, then fills the bottom sheet sections that have content.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.HallPlanBottomSheetExhibitorAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.widget.HallPlanView;
import com.misalia.messefrankfurt.widget.LinkTransformationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for booth taps from the plan, the toolbar cancel button, list rows in
 * both the hall list and the bottom sheet, toolbar title taps and favorite changes.
 */
public class HallPlanFragment extends AbstractAdFragment implements HallPlanView.OnBoothSelectedListener,
        View.OnClickListener, IListContent.OnClickListener, MainActivity.OnTitleClickListener,
        FavoriteManager.OnWatchListChangeListener {

    /**
     * Sorted and titled list of halls from the last successful load; stays null until loadHallPlan
     * finds hall data.
     */
    private List<Hall> mActiveHalls;

    /**
     * Drives the hall lookup, the booths and outlets shown, and the toolbar title; a hall picked
     * from the list replaces it.
     */
    private String mHallId;

    /**
     * Booth to preselect; it is re-applied to the plan view after every loadHallPlan while
     * non-null.
     */
    private String mBoothId;

    private HallPlanView mHallPlanView;

    private View mHallPlanScrollView;

    private View mHallListLayout;

    private RecyclerView mHallRecyclerView;

    private RecyclerView mExhibitorList;

    private LinearLayout mExhibitorListLayout;

    // Info
    private LinearLayout mDescriptionLayout;

    private TextView mDescription;

    private TextView mHall;

    // Event
    private LinearLayout mEventsLayout;

    private RecyclerView mEventList;

    // Outlet
    private LinearLayout mOutletLayout;

    private TextView mOutletName;

    private TextView mOutletLocation;

    private TextView mOutletText;

    private TextView mOutletPlaces;

    private LinearLayout mOutletOpeningTimes;

    private TextView mOpeningTimes;

    // Bottom List
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Sticky-header decoration of the hall list, created on the first setHalls and reused
     * afterwards.
     */
    private StickyHeaderDecoration decor;

    /**
     * Built at most once per fragment instance, because createAdapter only runs while this is
     * null.
     */
    private ListContentStickyViewAdapter<Hall> mAdapter;

    /**
     * Hall matching mHallId in the last load, or null if the id is unknown; the hall list uses it
     * to mark and scroll to the current row.
     */
    private Hall hall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu shows while the plan is visible; showListAnimated switches it off while
        // the hall list covers the plan.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments only fill ids that are still null, so ids from setHallId/setBoothId or from a
        // hall the user picked survive a view rebuild.
        if (mHallId == null && getArguments() != null) {
            mHallId = getArguments().getString("id");
        }

        if (mBoothId == null && getArguments() != null) {
            mBoothId = getArguments().getString("boothId");
        }

        View v = inflater.inflate(R.layout.fragment_hall_plan, container, false);

        mHallPlanView = (HallPlanView) v.findViewById(R.id.hallPlan);

        mHallPlanScrollView = v.findViewById(R.id.hallPlanScrollView);

        mHallListLayout = v.findViewById(R.id.hallListLayout);
        mHallRecyclerView = (RecyclerView) v.findViewById(R.id.hallList);
        mHallRecyclerView.setHasFixedSize(true);
        mHallRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Exhibitor
        mExhibitorListLayout = (LinearLayout) v.findViewById(R.id.exhibitorListLayout);
        mExhibitorList = (RecyclerView) v.findViewById(R.id.exhibitorList);

        mExhibitorList.setHasFixedSize(true);
        mExhibitorList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Description
        mDescriptionLayout = (LinearLayout) v.findViewById(R.id.descriptionLayout);
        mDescription = (TextView) v.findViewById(R.id.description);
        mHall = (TextView) v.findViewById(R.id.hall);

        // Event
        mEventsLayout = (LinearLayout) v.findViewById(R.id.eventLayout);
        mEventList = (RecyclerView) v.findViewById(R.id.eventList);
        mEventList.setHasFixedSize(true);
        mEventList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Outlet
        mOutletLayout = (LinearLayout) v.findViewById(R.id.outlet);
        mOutletName = (TextView) v.findViewById(R.id.name);
        mOutletLocation = (TextView) v.findViewById(R.id.location);
        mOutletText = (TextView) v.findViewById(R.id.text);
        mOutletPlaces = (TextView) v.findViewById(R.id.places);
        mOutletOpeningTimes = (LinearLayout) v.findViewById(R.id.openingtimesLayout);
        mOpeningTimes = (TextView) v.findViewById(R.id.opening_times);

        // Bottom Sheet
        NestedScrollView bottomSheet = (NestedScrollView) v.findViewById(R.id.bottomSheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden, and only createBottomSheetDialog brings it up in collapsed
        // state when a booth or outlet has something to show.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // This shared divider becomes decoration index 0 of the exhibitor list;
        // createBottomSheetDialog keeps it there and swaps only the sticky header at index 1.
        if (getContext() != null) {
            DividerDecoration divider = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mExhibitorList.addItemDecoration(divider);
            mEventList.addItemDecoration(divider);
        }

        initAdView((FrameLayout) v.findViewById(R.id.adContainer));

        return v;

    }

    /* package */ void setHallId(String id) {
        mHallId = id;
    }

    public String getHallId() {
        return mHallId;
    }

    /* package */ void setBoothId(String boothId, IListContent booth) {
        mBoothId = boothId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets no arguments, so the hall and booth ids must be supplied through setHallId and
     * setBoothId.
     */
    public static HallPlanFragment newInstance() {
        HallPlanFragment fragment = new HallPlanFragment();
        return fragment;
    }

    @Override
    public String getTitle(MainActivity caller) {
        return createHallName(caller);
    }

    private String createHallName(Context c) {
        return HallMapper.getHallName(c, mHallId);
    }

    /**
     * Does nothing unless the app, its FairConfiguration and DataModelManager, and the plan view
     * all exist, so a call before onCreateView has no effect. The active halls are stored first,
     * then the current hall is looked up and its viewport is adjusted before the plan view
     * receives the data.
     */
    private void loadHallPlan() {
        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getActivity());
        FairConfiguration fairConfiguration = app != null ? app.getFairConfiguration() : null;
        DataModelManager dataModelManager = app != null ? app.getDataModelManager() : null;
        if (fairConfiguration != null && dataModelManager != null && mHallPlanView != null) {

            HallData hallData = dataModelManager.getHallData(fairConfiguration);
            if (hallData != null) {
                setActiveHalls(hallData.getActiveHalls());
                hall = hallData.getHallById(mHallId);

                FavoriteManager manager = getFavoriteManager();
                List<Booth> booths = dataModelManager.getBooths(mHallId);

                // Must run before setHallData so the view receives the hall with its viewport
                // already applied from the booth data.
                updateViewPort(hall, booths);

                // Without a FavoriteManager an empty list is passed, so no booths are highlighted
                // as favorites.
                List<String> watchlist = manager != null ? manager.getWatchListKeys("Exhibitor")
                        : Collections.<String>emptyList();
                mHallPlanView.setHallData(hall, booths,
                        dataModelManager.getOutlets(mHallId),
                        watchlist, getHighlightColor());
                mHallPlanView.setOnBoothSelectedListener(this);

                String path = null;
                // The path stays null when the hall or its plan is missing; the image loader is
                // called either way.
                Hall.HallPlan plan = hall != null ? hall.getPlan() : null;
                if (plan != null) {
                    path = plan.getBackgroundUrl(fairConfiguration.getHallImageBaseUrl());
                }

                app.getImageLoader().loadBitmap(getContext(), path, bitmap -> {
                    // The bitmap is applied only when the loader delivers one and the plan view
                    // still exists.
                    if (bitmap != null && mHallPlanView != null) {
                        mHallPlanView.setBitmap(bitmap);
                    }
                });
            }
            // This sits outside the hallData check, so the stored booth is still selected when no
            // hall data is available.
            if (mBoothId != null) {
                mHallPlanView.setSelectedBoothId(mBoothId);
            }
        }
    }

    /**
     * Scans every booth, and each one typed "VIEW_PORT" passes its path to the hall in list order,
     * so with several such booths the hall receives each path in turn.
     */
    private void updateViewPort(Hall hall, List<Booth> booths) {
        // find view_port:
        if (hall != null && booths != null) {
            for (Booth booth : booths) {
                if ("VIEW_PORT".equals(booth.getType())) {
                    hall.updateViewPort(booth.getPath());
                }
            }
        }
    }

    /**
     * Later calls with a different list leave the existing adapter unchanged. Position 0 gets a
     * special entry titled from the "ground_plan" configuration title (empty without
     * configuration) and typed "TopGroundplan", which onListContentClick turns into a return to
     * the ground plan.
     */
    private void createAdapter(List<Hall> halls) {
        MesseFrankfurtApp app = getFairApp();

        if (mAdapter == null && app != null) {
            mAdapter = new ListContentStickyViewAdapter<Hall>(app, halls, this,
                    R.layout.list_item_hall_dropdown, getHighlightColor());

            String title = getFairConfiguration() != null ? getFairConfiguration().getTitle("ground_plan") : "";
            SpecialListContent top = new SpecialListContent(title, "TopGroundplan");

            mAdapter.setTopContent(0, top);
        }
    }

    /**
     * A non-empty list brings up the hall list with the current hall selected and any open bottom
     * sheet cleared; a null or empty list slides the hall list away instead.
     */
    public void setHalls(List<Hall> halls) {
        if (halls != null && !halls.isEmpty()) {
            if (mHallRecyclerView != null) {
                createAdapter(halls);

                // RecyclerView keeps every decoration it is given, so the existing one is removed
                // before it is added again, leaving a single copy attached after repeated calls.
                if (decor == null) {
                    decor = new StickyHeaderDecoration(mAdapter);
                    mHallRecyclerView.addItemDecoration(decor);
                } else {
                    mHallRecyclerView.removeItemDecoration(decor);
                    mHallRecyclerView.addItemDecoration(decor);
                }

                mHallRecyclerView.setAdapter(mAdapter);

                // Set Selected Hall
                mAdapter.setSelectedItem(hall);
                // Redraws the row of the current hall so its selection state shows.
                mAdapter.notifyItemChanged(mAdapter.getItemPosition(hall));

                // With no booth and no outlet the exhibitor list is empty and nothing counts as
                // content, so the bottom sheet ends up hidden behind the opening hall list.
                onBoothSelected(null, null);
                showListAnimated(true);
            }
        }
        else {
            showListAnimated(false);
        }
    }

    /**
     * Any visibility other than VISIBLE counts as hidden, so a request matching the current state
     * returns without animating.
     */
    private void showListAnimated(final boolean show) {
        // Nothing to do if the list is already in the requested state
        if ((mHallListLayout.getVisibility() == View.VISIBLE) == show) {
            return;
        }

        Animation anim = null;
        if (show) {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_to_half_top);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // On show, the list becomes visible when the animation starts so the slide-down
                // can be seen. The sheet is hidden, the options menu is disabled and a cancel
                // button is added, whose clicks come back through onClick(View).
                if (show) {
                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    setHasOptionsMenu(false);
                    mHallListLayout.setVisibility(View.VISIBLE);
                    int i = mAdapter.getItemPosition(hall);
                    // A negative position means the current hall is not in the adapter, so no
                    // scroll happens.
                    if (i >= 0) {
                        mHallRecyclerView.smoothScrollToPosition(i);
                    }
                    showToolbarButton(R.string.cancel, HallPlanFragment.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On hide, the list is only made invisible once the slide-up has finished, and
                // then the options menu and toolbar button are restored.
                if (show == false) {
                    setHasOptionsMenu(true);
                    mHallListLayout.setVisibility(View.INVISIBLE);
                    hideToolbarButton();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mHallListLayout.startAnimation(anim);
    }

    /**
     * Handles three cases in order. A Hall, picked while hosted by MainActivity, switches the
     * hall, reloads the plan and title and closes the list. The "TopGroundplan" entry pops back to
     * GroundPlanFragment. Anything else, such as rows from the bottom sheet, is forwarded to the
     * activity if it listens.
     */
    @Override
    public void onListContentClick(IListContent content) {
        hideToolbarButton();
        if (getActivity() instanceof MainActivity && content instanceof Hall) {
            mHallId = content.getId();
            loadHallPlan();
            getActivity().setTitle(createHallName(getActivity()));
            showListAnimated(false);
        }
        else if (content instanceof SpecialListContent &&
            content.getContentType().equals("TopGroundplan")) {
            popToFragment(GroundPlanFragment.class);
        }
        else if (getActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getActivity()).onListContentClick(content);
        }
    }

    @Override
    public void onListContentClick(String tag, String groupKey, IListContent item) {

    }

    /**
     * Only the toolbar cancel button is handled; it closes the hall list.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.toolbarButton) {
            showListAnimated(false);
        }
    }

    /**
     * Every section is reset to hidden or shown up front, then each one turns itself on only when
     * it has content, and isVisible records whether any section qualified. A non-null booth always
     * counts as content, even with an empty description, so the sheet opens for any booth. Nothing
     * happens at all if a section layout or the app is missing.
     */
    private void createBottomSheetDialog(List<IListContent> exhibitors, Booth booth, Outlet outlet) {
        MesseFrankfurtApp app = getFairApp();

        if (mExhibitorListLayout != null &&
                mOutletLayout != null && mDescriptionLayout != null &&
                mEventsLayout != null && app != null) {
            boolean isVisible = false;
            mExhibitorListLayout.setVisibility(booth != null ? View.VISIBLE : View.GONE);
            mOutletLayout.setVisibility(outlet != null ? View.VISIBLE : View.GONE);
            mEventsLayout.setVisibility(View.GONE);
            mDescriptionLayout.setVisibility(View.GONE);

            // Create Adapter
            if (mExhibitorList != null) {
                // Index 1 holds the sticky header added for the previous booth; removing it stops
                // headers from stacking, and inserting the new one at index 1 keeps the divider at
                // index 0.
                if (mExhibitorList.getItemDecorationCount() > 1) {
                    mExhibitorList.removeItemDecorationAt(1);
                }

                if (exhibitors != null && !exhibitors.isEmpty()) {
                    HallPlanBottomSheetExhibitorAdapter bottomSheetExhibitorAdapter = new
                            HallPlanBottomSheetExhibitorAdapter(app, exhibitors, this,
                            R.layout.list_item_exhibitor, getHighlightColor());
                    bottomSheetExhibitorAdapter.setSectionsEnabled(true, false);
                    StickyHeaderDecoration bottomDecor = new StickyHeaderDecoration(bottomSheetExhibitorAdapter);
                    mExhibitorList.addItemDecoration(bottomDecor, 1);
                    mExhibitorList.setAdapter(bottomSheetExhibitorAdapter);
                    mExhibitorList.setVisibility(View.VISIBLE);
                    isVisible = true;
                }
                else {
                    // No exhibitors means the whole exhibitor section stays hidden even for a
                    // booth.
                    mExhibitorListLayout.setVisibility(View.GONE);
                }

            }

            if (mDescription != null && mHall != null && booth != null) {
                String description = booth.getDescription();
                if (description != null && !description.isEmpty()) {
                    mDescriptionLayout.setVisibility(View.VISIBLE);
                    mDescription.setText(description);

                    // Makes links in the description clickable and colors them with the highlight
                    // color.
                    mDescription.setTransformationMethod(new LinkTransformationMethod(getActivity()));
                    mDescription.setMovementMethod(LinkMovementMethod.getInstance());

                    mDescription.setLinkTextColor(getHighlightColor());
                    // Built by createBoothString: for a booth numbered "C10" the line is the
                    // mapped hall name, a space, then "C10".
                    mHall.setText(createBoothString(booth));
                }
                isVisible = true;
            }

            // Event
            if (mEventList != null && booth != null) {
                DataModelManager manager = getDataModelManager();
                if (manager != null) {
                    // Picks, from all events, those whose booth matches this booth's id.
                    List<Event> events = EventFilter.getEventsForBooth(manager.getEvents(), booth.getId());
                    if (events != null && events.size() > 0) {
                        EventStickyViewAdapter adapter = new EventStickyViewAdapter(app, events, this,
                                R.layout.list_item_exhibitor, getHighlightColor());
                        adapter.setShowProgram(true);
                        adapter.setShowDay(true);
                        mEventList.setAdapter(adapter);

                        mEventsLayout.setVisibility(View.VISIBLE);
                        isVisible = true;
                    }
                    else {
                        mEventsLayout.setVisibility(View.GONE);
                    }
                }
            }

            if (mOutletName != null && mOutletLocation != null &&
                    mOutletText != null && mOutletPlaces != null &&
                    mOutletOpeningTimes != null && mOpeningTimes != null &&
                    outlet != null) {
                // Each outlet field is shown only when it is non-null and non-empty, so blank
                // fields leave no empty rows.
                if (outlet.getName() != null && !outlet.getName().isEmpty()) {
                    mOutletName.setVisibility(View.VISIBLE);
                    mOutletName.setText(outlet.getName());
                }
                else {
                    mOutletName.setVisibility(View.GONE);
                }

                if (outlet.getLocation() != null && !outlet.getLocation().isEmpty()) {
                    mOutletLocation.setVisibility(View.VISIBLE);
                    mOutletLocation.setText(outlet.getLocation());
                }
                else {
                    mOutletLocation.setVisibility(View.GONE);
                }

                if (outlet.getText() != null && !outlet.getText().isEmpty()) {
                    mOutletText.setVisibility(View.VISIBLE);
                    mOutletText.setText(outlet.getText());
                }
                else {
                    mOutletText.setVisibility(View.GONE);
                }

                if (outlet.getPlaces() != null && !outlet.getPlaces().isEmpty()) {
                    mOutletPlaces.setVisibility(View.VISIBLE);
                    mOutletPlaces.setText(outlet.getPlaces());
                }
                else {
                    mOutletPlaces.setVisibility(View.GONE);
                }

                if (outlet.getTime() != null && outlet.getTime().size() > 0) {
                    mOutletOpeningTimes.setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    // Each opening time becomes one line; a date "Mon", open "09:00" and close
                    // "18:00" give "Mon:\t\t09:00 - 18:00\n", and the last line keeps its newline.
                    for (Outlet.OutletTime time : outlet.getTime()) {
                        sb.append(time.getDate());
                        sb.append(":\t\t");
                        sb.append(time.getOpen());
                        sb.append(" - ");
                        sb.append(time.getClose());
                        sb.append("\n");
                    }

                    mOpeningTimes.setText(sb.toString());
                }
                else {
                    mOutletOpeningTimes.setVisibility(View.GONE);
                }
                // Any outlet counts as content, even one whose fields are all empty.
                isVisible = true;
            }

            if (mBottomSheetBehavior != null) {
                if (isVisible) {
                    // The peek height is half the plan's height, with automatic height used when
                    // that half is 100 px or less. A 1200 px plan peeks at 600, while a 150 px
                    // plan (or 0 before layout) gives 75 or 0 and falls back to automatic.
                    int h = mHallPlanScrollView != null ? mHallPlanScrollView.getHeight() / 2 : 0;
                    if (h > 100){
                        mBottomSheetBehavior.setPeekHeight(h);
                    } else {
                        mBottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
                    }
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }

    }

    private String createBoothString(Booth booth) {
        return HallMapper.getHallName(getContext(), booth.getHall()) + " " + booth.getNumber();
    }

    /**
     * Collects exhibitors in the order main, regular, represented, then gives each one a section
     * label. Membership is checked with represented first, then regular, then main, so the first
     * list containing an item's id decides its label. More than one regular exhibitor gives a
     * co-exhibitor count when a main exhibitor exists, or a group stand otherwise. A single
     * regular exhibitor gets the co-exhibitor label or "no_section". Several main exhibitors form
     * a group stand. A lone main exhibitor is labeled main only when other lists exist. Example:
     * main [A] and regular [B, C] label A as main exhibitor, and B and C as co-exhibitors with
     * count 2.
     */
    @Override
    public void onBoothSelected(Booth booth, Outlet outlet) {
        List<IListContent> exhibitors = new ArrayList<>();
        DataModelManager manager = getDataModelManager();

        // With no booth or no manager the list stays empty, so the sheet can show only the outlet.
        if (booth != null && manager != null) {
            boolean hasMainExhibitor = booth.getMainExhibitor() != null && booth.getMainExhibitor().size() > 0;
            boolean hasExhibitor = booth.getExhibitor() != null && booth.getExhibitor().size() > 0;
            boolean hasRepresentedExhibitors = booth.getRepresentedExhibitors() != null && booth.getRepresentedExhibitors().size() > 0;

            if (hasMainExhibitor) {
                exhibitors.addAll(manager.getExhibitorList(booth.getMainExhibitor(), true));
            }
            if (hasExhibitor) {
                exhibitors.addAll(manager.getExhibitorList(booth.getExhibitor(), true));
            }
            if (hasRepresentedExhibitors) {
                exhibitors.addAll(manager.getExhibitorList(booth.getRepresentedExhibitors(), true));
            }

            for (IListContent listItem : exhibitors) {
                if (hasRepresentedExhibitors && booth.getRepresentedExhibitors().contains(listItem.getId())) {
                    listItem.setSection(getString(R.string.hallplan_represented_exibitor_info));
                }
                else if (hasExhibitor && booth.getExhibitor().contains(listItem.getId())) {
                    if (booth.getExhibitor().size() > 1) {
                        if (hasMainExhibitor) {
                            listItem.setSection(getString(R.string.groundplan_co_exhibitor_count, booth.getExhibitor().size()));
                        } else {
                            listItem.setSection(getString(R.string.groundplan_group_stand));
                        }
                    } else if (booth.getExhibitor().size() == 1) {
                        if (hasMainExhibitor) {
                            listItem.setSection(getString(R.string.groundplan_co_exhibitor));
                        } else {
                            listItem.setSection("no_section");
                        }
                    }
                }
                else if (hasMainExhibitor && booth.getMainExhibitor().contains(listItem.getId())) {
                    if (booth.getMainExhibitor().size() > 1) {
                        listItem.setSection(getString(R.string.groundplan_group_stand));
                    } else {
                        if (!hasExhibitor && !hasRepresentedExhibitors) {
                            listItem.setSection("no_section");
                        } else {
                            listItem.setSection(getString(R.string.hallplan_main_exhibitor));
                        }
                    }
                }
                else {
                    // An id found in none of the booth's lists gets the literal "no_section".
                    listItem.setSection("no_section");
                }
            }
        }

        createBottomSheetDialog(exhibitors, booth, outlet);
    }

    /**
     * Reloads the plan first so that mActiveHalls is filled before the hall adapter is created.
     * The title-click and watch-list registrations made here are undone in onPause, so those
     * callbacks only arrive while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadHallPlan();
        createAdapter(mActiveHalls);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleClickListener(this);
        }
        FavoriteManager manager = getFavoriteManager();
        if (manager != null) {
            manager.addOnWatchListChangeListener(this);
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAP;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleClickListener(null);
        }
        FavoriteManager manager = getFavoriteManager();
        if (manager != null) {
            manager.removeOnWatchListChangeListener(this);
        }
    }

    /**
     * Returns true when it consumed the press: an open hall list closes first, then a bottom sheet
     * that is not hidden; otherwise false leaves the press to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.VISIBLE) {
            showListAnimated(false);
            return true;
        }
        else if (mBottomSheetBehavior != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * The list is sorted by the configured hall order when a configuration exists, then every
     * hall's title is set to its mapped name for the list rows. The loop variable shadows the
     * field hall, which is not changed here.
     */
    private void setActiveHalls(List<Hall> halls) {
        mActiveHalls = halls;

        if (mActiveHalls != null) {
            FairConfiguration fairConfiguration = getFairConfiguration();
            if (fairConfiguration != null) {
                ExhibitorFilter.sortBySection(mActiveHalls, fairConfiguration.getHallSortOrderArray());
            }
            for (Hall hall : mActiveHalls) {
                hall.setTitle(HallMapper.getHallName(getContext(), hall.getId()));
            }
        }
    }

    /**
     * A title tap while the list is INVISIBLE opens it through setHalls, which slides it away
     * again if no halls are loaded; any other state closes the list.
     */
    @Override
    public void onClick() {
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.INVISIBLE) {
            setHalls(mActiveHalls);
        } else {
            showListAnimated(false);
        }
    }

    /**
     * Ignores which list changed and reloads the "Exhibitor" watch list, so highlighted booths
     * follow the current favorites.
     */
    @Override
    public void onWatchListChanged(String listName, boolean isFavorite) {
        if (mHallPlanView != null) {
            FavoriteManager manager = getFavoriteManager();
            if (manager != null) {
                mHallPlanView.setFavorites(manager.getWatchListKeys("Exhibitor"));
            }
        }
    }

    /**
     * Returns null when the app is unavailable; every caller here checks for null.
     */
    public FavoriteManager getFavoriteManager() {
        MesseFrankfurtApp app = getFairApp();
        return app != null ? app.getFavoriteManager() : null;
    }

    @Override
    protected int getMasterTagId() {
        return getResources().getInteger(R.integer.ad_ground_plan);
    }

}
