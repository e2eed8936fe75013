/*
 * Runs an onboarding flow in a ViewPager, with one page for each step that SettingsManager has not
 * yet marked done: new features, important data, a question survey, and login while the user is
 * not logged in. onCreate reads the two colors, onCreateView tints the views, and onResume builds
 * or rebuilds the pages and restores the position saved in onPause. The button moves to the next
 * page, or on the last page calls saveOnboardingStatus, which marks the first three steps done and
 * shows the dashboard. An empty page set goes straight there as well. Answers from the survey page
 * arrive through onAnswersChanged, set the button label, and are tracked when the login page is
 * selected.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.adapter.TutorialOnboardingAdapter;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;

public class TutorialOnboardingFragment extends AbstractBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, TutorialOnboardingPageFragment.OnQuestionCheckedChangedListener {

    public static final String TAG = "TutorialOnboardingFragment";

    private ViewPager mViewPager;
    private View mDivider;
    private LinearLayout mDotsLayout;
    /**
     * Holds one dot per page, or null when there is one page or none; onPageSelected skips the
     * dots while this is null.
     */
    private TextView[] mDotsArray;
    private Button mButton;
    private int mTextColor;
    private int mBackgroundColor;
    /**
     * Key of the currently selected page, set in onPageChanged and read through getOnBoardingType.
     */
    private String mOnBoardingType;
    /**
     * Answers last reported by the survey page, or null before the first report. They are passed
     * back into the survey page's arguments on every rebuild, so its checks are kept.
     */
    private ArrayList<String> mAnswers = null;
    /**
     * Answer count when answers were last tracked. It keeps the same answers from being
     * tracked twice.
     */
    private int mSavedAnswers;
    private TutorialOnboardingAdapter mAdapter;

    public static final String ONBOARDING_BACKGROUND_COLOR = "onboarding_background_color";
    public static final String ONBOARDING_TEXT_COLOR = "onboarding_text_color";

    public static final String ONBOARDING_NEW_FEATURES = "onboarding_new_features";
    /**
     * Flags are stored under this literal string, so changing it would lose flags that were
     * already saved.
     */
    public static final String ONBOARDING_IMPORTANT_DATA = "onboarding_importain_data";
    public static final String ONBOARDING_QUESTIONS = "onboarding_questions";
    public static final String ONBOARDING_QUESTIONS_ANSWERED = "onboarding_questions_answered";
    public static final String ONBOARDING_LOGIN = "onboarding_login";

    /**
     * Page position kept across pause and resume; it starts at 0.
     */
    private int mViewPagerPosition;

    public static TutorialOnboardingFragment newInstance() {
        return new TutorialOnboardingFragment();
    }

    public TutorialOnboardingFragment() {
        super();

        mViewPagerPosition = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            mBackgroundColor = arguments.getInt(ONBOARDING_BACKGROUND_COLOR);
            mTextColor = arguments.getInt(ONBOARDING_TEXT_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_onboarding, container, false);

        view.setBackgroundColor(mBackgroundColor);

        mViewPager = (ViewPager) view.findViewById(R.id.tutorial_view_pager);
        mViewPager.addOnPageChangeListener(this);
        // A limit of 4 on each side keeps all pages of a flow of at most four pages alive, so a
        // page such as the survey keeps its state while the user swipes.
        mViewPager.setOffscreenPageLimit(4);

        mDivider = (View) view.findViewById(R.id.onboarding_divider);
        mDivider.setBackgroundColor(mTextColor);

        mDotsLayout = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        mButton = (Button) view.findViewById(R.id.onboarding_next);
        mButton.setOnClickListener(this);
        mButton.setTextColor(mTextColor);
        TintUtils.tintStrokeOfShapeDrawable(mButton.getBackground(), mTextColor);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume, or when no pages exist yet, the pages are built from scratch.
        if (mViewPager == null || mAdapter == null || mAdapter.getCount() <= 0) {
            setUpViewPager();
        } else {
            SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getActivity());
            // A login started from the login page that has now succeeded ends the onboarding.
            if ((settingsManager.getBooleanValue("onboarding_login_clicked")) && settingsManager.getBooleanValue("myacount_loggedin")) {
                saveOnboardingStatus();
            } else {
                // Otherwise the pages are rebuilt, so steps finished in the meantime drop out.
                setUpViewPager();
                // With no pages, setUpViewPager has already called saveOnboardingStatus.
                if (mAdapter.getCount() <= 0) {
                    return;
                }
                // Clamps the saved position to the new page count, for example saved 3 with 3
                // pages gives 2.
                mViewPagerPosition = Math.min(mViewPagerPosition, mAdapter.getCount() - 1);
                setUiDotsOfViewPager(mViewPager.getChildCount());
                mViewPager.setCurrentItem(mViewPagerPosition);
                // setCurrentItem does not report a page that is already current, so onPageSelected
                // is called directly to refresh the dots and the button label.
                onPageSelected(mViewPagerPosition);
            }
        }
    }

    private boolean isAnswerChanged() {
        // Compares only the count: with 2 answers tracked and 3 now this is true; with 3 and 3 it
        // is false.
        return mAnswers != null && mAnswers.size() != mSavedAnswers;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mViewPager != null) {
            mViewPagerPosition = mViewPager.getCurrentItem();
        }
    }


    /**
     * Sends each answer as a separate tracking action and records the count, so selecting the
     * login page again with the same count sends nothing.
     */
    private void trackCheckedAnswers() {
        if (isAnswerChanged()) {
            for (String answer : mAnswers) {
                trackAction("onboarding_survey", "34", answer);
            }
            mSavedAnswers = mAnswers.size();
        }
    }

    private void setUpViewPager() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getActivity());

        if(settingsManager != null) {

            if(mViewPager != null) {
                // A fresh adapter each time; the pages are added in a fixed order: new features,
                // important data, survey, login.
                mAdapter = new TutorialOnboardingAdapter(getChildFragmentManager());

                //New features
                if (!settingsManager.getBooleanValue(ONBOARDING_NEW_FEATURES)) {
                    Bundle args = new Bundle();
                    TutorialOnboardingPageFragment fragment = TutorialOnboardingPageFragment.newInstance();
                    args.putString("onboarding_key", ONBOARDING_NEW_FEATURES);
                    fragment.setArguments(args);
                    mAdapter.addFragment(fragment);
                }

                //Important data
                if (!settingsManager.getBooleanValue(ONBOARDING_IMPORTANT_DATA) && featuresAreEnabled()) {
                    Bundle args = new Bundle();
                    TutorialOnboardingPageFragment fragment = TutorialOnboardingPageFragment.newInstance();
                    args.putString("onboarding_key", ONBOARDING_IMPORTANT_DATA);
                    fragment.setArguments(args);
                    mAdapter.addFragment(fragment);
                }

                // The survey stays until it is either marked done or answered.
                if (!settingsManager.getBooleanValue(ONBOARDING_QUESTIONS) && !settingsManager.getBooleanValue(ONBOARDING_QUESTIONS_ANSWERED)) {
                    Bundle args = new Bundle();
                    TutorialOnboardingPageFragment fragment = TutorialOnboardingPageFragment.newInstance();
                    args.putString("onboarding_key", ONBOARDING_QUESTIONS);
                    // May be null when no answers have been reported yet.
                    args.putStringArrayList("onboarding_checked_answers", mAnswers);
                    fragment.setArguments(args);
                    fragment.setOnQuestionCheckedChangedListener(this);
                    mAdapter.addFragment(fragment);
                }
                
                //Login
                if (!settingsManager.getBooleanValue("myacount_loggedin")) {
                    // The click flag is reset on every build while logged out, so onResume's
                    // finish check needs it set again after this point.
                    settingsManager.storeBooleanValue("onboarding_login_clicked", false);
                    Bundle args = new Bundle();
                    TutorialOnboardingPageFragment fragment = TutorialOnboardingPageFragment.newInstance();
                    args.putString("onboarding_key", ONBOARDING_LOGIN);
                    fragment.setArguments(args);
                    mAdapter.addFragment(fragment);
                }

                // A new adapter starts at page 0 without a page-selected event, so
                // onPageSelected(0) sets the first label and dot.
                if (mAdapter.getCount() > 0) {
                    mViewPager.setAdapter(mAdapter);
                    setUiDotsOfViewPager(mAdapter.getCount());
                    onPageSelected(0);
                } else {
                    saveOnboardingStatus();
                }
            }
        }
    }

    private boolean featuresAreEnabled() {
        FairConfiguration fairConfig = getFairConfiguration();
        // A missing fair configuration counts as no features enabled.
        return (fairConfig != null && (fairConfig.isDashboardItemEnabled("exhibitor")
                                        || fairConfig.isDashboardItemEnabled("ground_plan")
                                        || fairConfig.isDashboardItemEnabled("events")
                                        || fairConfig.isDashboardItemEnabled("sessions")));
    }

    @Override
    public void onClick(View v) {
        if (v == mButton) {
            if (mViewPager != null) {
                int actualPos = mViewPager.getCurrentItem();
                // With 3 pages, positions 0 and 1 advance and position 2 finishes the onboarding.
                if (actualPos < mAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(actualPos + 1);
                } else {
                    saveOnboardingStatus();
                }
            }
        }
    }

    /**
     * Rebuilds the dots from scratch: every dot gets the unselected glyph in the text color, then
     * the first gets the selected one, matching onPageSelected at position 0.
     */
    private void setUiDotsOfViewPager(int size) {

        // With one page or none, no dots are built and mDotsArray is cleared.
        mDotsLayout.removeAllViews();
        mDotsArray = null;
        if (size > 1) {
            mDotsArray = new TextView[size];

            for (int i = 0; i < size; ++i) {

                mDotsArray[i] = new TextView(getContext());
                mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
                mDotsArray[i].setTextSize(20);
                mDotsArray[i].setTextColor(mTextColor);
                mDotsLayout.addView(mDotsArray[i]);
            }

            mDotsArray[0].setText(Html.fromHtml("&#x25CF;"));
            mDotsArray[0].setTextColor(mTextColor);
        }
    }

    /**
     * Marks new features, important data and survey as done; the login step is not stored here. It
     * opens the dashboard even when no settings manager is available.
     */
    protected void saveOnboardingStatus() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getActivity());

        if(settingsManager != null) {
            settingsManager.storeBooleanValue(ONBOARDING_NEW_FEATURES, true);
            settingsManager.storeBooleanValue(ONBOARDING_IMPORTANT_DATA, true);
            settingsManager.storeBooleanValue(ONBOARDING_QUESTIONS, true);

            // The answered flag is set only for a non-empty answer list, which keeps the survey
            // out of later builds.
            if (mAnswers != null && mAnswers.size() > 0) {
                settingsManager.storeBooleanValue(ONBOARDING_QUESTIONS_ANSWERED, true);
                Log.i("Onboarding", "Tracking answer: " + mAnswers.toString());
            }

            Log.i("Onboarding", "Saving status");
        }
        showFragment(DashboardFragment.class, null);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot and then marks the selected one; position has to be below the dot
        // count.
        if (mDotsArray != null) {
            for (int i = 0; i < mDotsArray.length; ++i) {
                mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
                mDotsArray[i].setTextColor(mTextColor);
            }
            mDotsArray[position].setText(Html.fromHtml("&#x25CF;"));
            mDotsArray[position].setTextColor(mTextColor);
        }

        if (mAdapter != null) {
            Fragment fragment = mAdapter.getItem(position);
            if (fragment != null) {
                Bundle args = fragment.getArguments();
                if (args != null) {
                    // Only pages whose arguments carry a key are forwarded, which is true of every
                    // page that setUpViewPager builds.
                    onPageChanged(args.getString("onboarding_key"), fragment, position);
                }
            }
        }
    }

    private void onPageChanged(String onBoardingKey, Fragment fragment, int position) {
        if(onBoardingKey != null && fragment != null) {
            mOnBoardingType = onBoardingKey;
            // Default label, which the switch may override for the survey and login pages.
            mButton.setText(R.string.onboarding_continue);

            switch (onBoardingKey) {

                case ONBOARDING_QUESTIONS:
                    // On the survey page the label reflects whether any answer is checked.
                    changeButtonText(mAnswers != null && mAnswers.size() > 0);
                    break;
                case ONBOARDING_LOGIN:
                    mButton.setText(R.string.onboarding_skip);
                    // Reaching the login page is where the survey answers get tracked.
                    trackCheckedAnswers();
                    break;
                case ONBOARDING_NEW_FEATURES:
                case ONBOARDING_IMPORTANT_DATA:
                default:
                    break;
            }
            // A page view is tracked for every page that has a key.
            trackPage(this);
        }
    }

    public String getOnBoardingType() {
        return mOnBoardingType;
    }

    /**
     * Recomputes the label from the current answers, the same way the survey page does in
     * onPageChanged.
     */
    public void saveButtonState() {
        changeButtonText(mAnswers != null && mAnswers.size() > 0);
    }

    @Override
    public void onAnswersChanged(ArrayList<String> checkedItems) {
        // A null list is stored but leaves the label unchanged.
        this.mAnswers = checkedItems;

        if (mAnswers != null) {
            changeButtonText(checkedItems.size() > 0);
        }
    }

    private void changeButtonText(boolean hasAnswers) {
        if(mButton != null) {
            if (hasAnswers) {
                mButton.setText(R.string.onboarding_continue);
            } else {
                mButton.setText(R.string.onboarding_skip);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
