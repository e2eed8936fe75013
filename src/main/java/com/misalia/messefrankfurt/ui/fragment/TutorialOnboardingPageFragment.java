/*
 * Builds one onboarding tutorial page whose content is chosen by a type string from the fragment
 * arguments: a feature list, dashboard items from the fair configuration, a set of question
 * checkboxes, or a login panel. onCreate reads the type and any previously checked answer labels,
 * then onCreateView finds the icon, title and content container before initContent appends
 * inflated views to that container. Checkbox changes pass through onCheckedChanged into
 * onAnswerChecked, which keeps the checked tracking labels in a list and hands the whole list to
 * the registered listener. The login panel's two buttons route through onClick, either to the
 * account screen or to the registration link.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;

/**
 * Fragment for a tutorial page
 * 
 */
public class TutorialOnboardingPageFragment extends AbstractBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	// bundle and settings keys
	public static final String ONBOARDING_PAGE_KEY = "onboarding_key";
	/**
	 * Settings key stored as true once the login button on the login page is clicked.
	 */
	public static final String ONBOARDING_LOGIN_CLICKED = "onboarding_login_clicked";
	/**
	 * Argument key for a string list of tracking labels whose checkboxes start out checked.
	 */
	public static final String ONBOARDING_CHECKED_ANSWERS = "onboarding_checked_answers";

	// references to views within fragment
	private ImageView mPageIcon;
	private TextView mPageTitle;
	/**
	 * Container that every page type appends to; it is only set in onCreateView, so initContent
	 * and its helpers depend on that method running first.
	 */
	private LinearLayout mPageContent;

	// displayed type
	private String mType;
	
	// tracking names of the checked answers
	private ArrayList<String> mCheckedAnswers;
	
	/**
	 * @return a new instance of this fragment
	 */
	public static TutorialOnboardingPageFragment newInstance() {
		// No arguments are set here, so the caller must supply ONBOARDING_PAGE_KEY; with no type,
		// no branch in initContent matches and the container stays empty.
		return new TutorialOnboardingPageFragment(); 		
	}
	
	public TutorialOnboardingPageFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mType = args.getString(ONBOARDING_PAGE_KEY);
			// May stay null; onAnswerChecked creates the list on the first change.
			mCheckedAnswers = args.getStringArrayList(ONBOARDING_CHECKED_ANSWERS);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tutorial_onboarding_page, container, false);
		mPageIcon = (ImageView) view.findViewById(R.id.onboarding_page_icon);
		mPageTitle = (TextView) view.findViewById(R.id.onboarding_page_title);
		int primaryForeColor = getPrimaryForeColor();
		mPageTitle.setTextColor(primaryForeColor);
		mPageContent = (LinearLayout) view.findViewById(R.id.onboarding_content);
		// Runs after the icon, title and container are looked up, because initContent writes into
		// all three.
		initContent();
		return view;
	}
	
	/**
	 * initiates this page with content and style for the given type
	 */
	private void initContent() {
		Activity activity = getActivity();
		// Without an attached activity nothing is inflated or styled.
		if (activity != null) {
			int primaryForeColor = getPrimaryForeColor();
			if ("onboarding_new_features".equals(mType)) {
				Drawable img = TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page1_newfunctions, primaryForeColor);
				mPageIcon.setImageDrawable(img);
				mPageTitle.setText(R.string.onboarding_features_title);
				String txt = getString(R.string.onboarding_features_text);
				ArrayList<String> features = FairTextUtils.getList(txt);
				Drawable dot = TintUtils.tintDrawable(activity, R.drawable.rb_list_active, primaryForeColor);
				// With several list entries each gets its own row with a tinted dot; if getList
				// finds one or none, the whole raw text is shown as a single row instead.
				if (features.size() > 1) {
					for (String feature : features) {
						addTextView(feature, dot, primaryForeColor, activity);
					}
				} else {
					addTextView(getString(R.string.onboarding_features_text), dot, primaryForeColor, activity);
				}
			} else if ("onboarding_importain_data".equals(mType)) {
				Drawable img = TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page1_newfunctions, primaryForeColor);
				mPageIcon.setImageDrawable(img);
				mPageTitle.setText(R.string.onboarding_important_data_title);
				addTextView(getString(R.string.onboarding_important_data_text), null, primaryForeColor, activity);
				FairConfiguration fairConfiguration = getFairConfiguration();
				if (fairConfiguration != null) {
					for (DashboardItem dashboardItem : fairConfiguration.getOnboardingDashboardItems()) {
						String key = dashboardItem.getKey();
						// Each of four known keys maps to a dashboard icon; any other key leaves
						// iconId at 0.
						int iconId = 0;
						if ("exhibitor".equals(key)) {
							iconId = R.drawable.ic_dashboard_exhibitor;
						} else if ("ground_plan".equals(key)) {
							iconId = R.drawable.ic_dashboard_map;
						} else if ("events".equals(key)) {
							iconId = R.drawable.ic_dashboard_events;
						} else if ("sessions".equals(key)) {
							iconId = R.drawable.ic_dashboard_conference_program;
						}
						img = TintUtils.tintDrawable(activity, iconId, primaryForeColor);
						addTextView(dashboardItem.getTitle(), img, primaryForeColor, activity);
					}
				}
			} else if ("onboarding_questions".equals(mType)) {
				Drawable img = TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page3_questionmark, primaryForeColor);
				mPageIcon.setImageDrawable(img);
				mPageTitle.setText(R.string.onboarding_questions_title);
				String txt = getString(R.string.onboarding_questions_text);
				String trackingLabels = getString(R.string.onboarding_questions_tracking);
				String textWithoutList = FairTextUtils.getTextWithoutList(txt);
				ArrayList<String> questions = FairTextUtils.getList(txt);
				// Labels pair with questions by position: with three questions and two labels the
				// third checkbox gets no tag, so its changes are ignored and it is never restored
				// as checked.
				String[] trackingLabelList = FairTextUtils.splitByLineBreak(trackingLabels);
				addTextView(textWithoutList, null, primaryForeColor, activity);
				if (mPageContent != null) {
					// A checked state and an empty default state; the empty set matches every
					// other state.
					int[][] states = new int[][] {
							new int[] { android.R.attr.state_checked }, // checked
							new int[] {}, // default
					};
					// Primary color is used as checkbox color, no matter which state is displayed
					int[] colors = new int[] {
							primaryForeColor,
							primaryForeColor
					};
					ColorStateList myList = new ColorStateList(states, colors);
					LayoutInflater inflater = activity.getLayoutInflater();
					if (inflater != null) {
						int i = 0;
						for (String question : questions) {
							CheckBox cb = (CheckBox) inflater.inflate(R.layout.fragment_tutorial_onboarding_question_checkbox, null);
							cb.setText(question);
							boolean hasTrackingLabel = trackingLabelList != null && i < trackingLabelList.length;
							if (hasTrackingLabel) {
								cb.setTag(trackingLabelList[i]);
							}
							cb.setTextColor(primaryForeColor);
							cb.setButtonTintList(myList);
							// The listener is attached before the restore below, so
							// setChecked(true) also runs onCheckedChanged; onAnswerChecked's
							// contains check stops the restored label being added twice.
							cb.setOnCheckedChangeListener(this);
							// when there is a list of checked tracking names, check if this checkbox is in there
							if (hasTrackingLabel && mCheckedAnswers != null && mCheckedAnswers.contains(trackingLabelList[i])) {
								cb.setChecked(true);
							}
							mPageContent.addView(cb);
							i++;
						}
					}
				}
			} else if ("onboarding_login".equals(mType)) {
				Drawable img = TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page4_accountsync, primaryForeColor);
				mPageIcon.setImageDrawable(img);
				// The title is hidden on the login page, which shows the inflated panel's own
				// title and subtitle.
				mPageTitle.setVisibility(View.GONE);
				addLoginView(activity, primaryForeColor);
			}
		}
	}

	private void addLoginView(Activity activity, int primaryForeColor) {
		// Colors are swapped between the two buttons: the first gets a fore-color background with
		// primary-color text, the second a primary background with fore-color text inside a
		// fore-color frame.
		LinearLayout loginView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fragment_my_account_login_start, null);
		((TextView) loginView.findViewById(R.id.login_title)).setTextColor(primaryForeColor);
		((TextView) loginView.findViewById(R.id.login_subtitle)).setTextColor(primaryForeColor);

		Button loginLater = (Button) loginView.findViewById(R.id.accountStartLoginButton);
		FrameLayout loginBtnBackground = (FrameLayout) loginView.findViewById(R.id.accountRegisterButtonFrame);
		Button loginNow = (Button) loginView.findViewById(R.id.accountRegisterButton);
		int primaryColor = getPrimaryColor();

		loginLater.setBackgroundColor(primaryForeColor);
		loginLater.setTextColor(primaryColor);
		loginLater.setOnClickListener(this);

		loginBtnBackground.setBackgroundColor(primaryForeColor);
		loginNow.setBackgroundColor(primaryColor);
		loginNow.setTextColor(primaryForeColor);
		loginNow.setOnClickListener(this);

		mPageContent.addView(loginView);
	}

	/**
	 * adds a textview as a child to the content layout
	 * @param content to display
	 * @param start the drawable shown above the text / or null
	 * @param color selected color from selected app style
	 * @param activity current activity
	 */
	private void addTextView(CharSequence content, Drawable start, int color, Activity activity) {
		// Inflated without a parent and then appended, so each call adds one more row below the
		// existing ones.
		TextView tv = (TextView) activity.getLayoutInflater().inflate(R.layout.fragment_tutorial_onboarding_textview, null);
		if (start != null) {
			// The drawable goes into the top slot, so the icon sits above the text.
			tv.setCompoundDrawablesWithIntrinsicBounds(null, start, null, null);
		}
		tv.setText(content, TextView.BufferType.SPANNABLE);
		tv.setTextColor(color);
		mPageContent.addView(tv);
	}

	public static interface OnQuestionCheckedChangedListener {
		/**
		 * @param checkedQuestionTrackingNames tracking identifiers of all currently checked questions
		 */
		void onAnswersChanged(ArrayList<String> checkedQuestionTrackingNames);
	}

	/**
	 * While null, onCheckedChanged does nothing, so checkbox changes are not recorded in
	 * mCheckedAnswers.
	 */
	private OnQuestionCheckedChangedListener mCheckListener;

	public void setOnQuestionCheckedChangedListener(OnQuestionCheckedChangedListener listener) {
		mCheckListener = listener;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
			case R.id.accountStartLoginButton:
				MesseFrankfurtApp app = getFairApp();
				if (app != null) {
					// Records in settings that the login button was used; skipped when the app
					// object is unavailable.
					app.getSettingsManager().storeBooleanValue(ONBOARDING_LOGIN_CLICKED, true);
				}
				Bundle args = new Bundle();
				args.putBoolean("my_account_show_login", true);
				MyAccountFragment fragment = MyAccountFragment.newInstance();
				fragment.setArguments(args);
				fragment.setFragmentType(2);
				showFragment(fragment);
				// Tracked after the account fragment is shown.
				trackAction("clickout_onboarding", "31", "clickout_login_onboarding");
				break;
			case R.id.accountRegisterButton:
				FairConfiguration config = getFairConfiguration();
				// A missing configuration passes a null URL to openLink; the registration action
				// is only tracked when openLink reports success.
				String registerUrl = config != null ? config.getMyaccountRegisterUrl() : null;
				if (openLink(registerUrl, getString(R.string.myaccount_register))) {
					trackAction("contact_mf", "ECOM_5", "registration");
				}
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (mCheckListener != null) {
			Object checkTag = compoundButton.getTag();
			// Only checkboxes tagged with a tracking label take part; untagged ones are ignored.
			if (checkTag instanceof String) {
				String trackingName = (String) checkTag;
				onAnswerChecked(trackingName, isChecked);
			}
		}
	}

	/**
	 * Adds the label on check only if absent and removes it on uncheck, so the list holds no
	 * duplicates; for example [a] plus checking b gives [a, b], then unchecking a gives [b]. The
	 * listener receives the field itself after every change.
	 */
	public void onAnswerChecked(String trackingName, boolean isChecked) {
		if (mCheckedAnswers == null) {
			mCheckedAnswers = new ArrayList<>();
		}
		if (isChecked) {
			if (!mCheckedAnswers.contains(trackingName)) {
				mCheckedAnswers.add(trackingName);
			}
		} else {
			mCheckedAnswers.remove(trackingName);
		}
		if (mCheckListener != null) {
			mCheckListener.onAnswersChanged(mCheckedAnswers);
		}
	}
}
