/*
 * Top-level trends screen with a header card showing title and subtitle, a list of trend
 * categories, a download progress bar and a placeholder for when there is no data. onCreateView
 * first renders with whatever mTrends holds, then asks the remote loader for trends. A null
 * result, or no remote loader at all, falls back to JSON bundled in the app assets: first under
 * the fair's API id folder, then at the asset root. Whichever source succeeds goes through
 * setTrends, which stores the trends with the loader that serves their files and redraws on the UI
 * thread. Tapping a category opens TrendsCategoryFragment with that loader, and tapping the card
 * opens the hall plan. onPause clears the remote loader's callback and drops the reference.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AssetTrendLoader;
import com.misalia.messefrankfurt.manager.RemoteTrendLoader;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsRecyclerViewAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.io.InputStream;

// =================================================================================================
public class TrendsFragment extends AbstractBaseFragment implements View.OnClickListener,
        IListContent.OnClickListener {

    // =============================================================================================
    // Static Fields
    // =============================================================================================

    @SuppressWarnings("unused")
    private static final String TAG = TrendsFragment.class.getSimpleName();
    /**
     * Folder name joined to the fair id, or used alone, to form the asset path given to
     * AssetTrendLoader, for example "<fairId>/Trends/" or "Trends/".
     */
    private static final String TRENDS_DIRECTORY = "Trends/";

    // =============================================================================================
    // Private Fields
    // =============================================================================================

    private int fragmentType = 1;

    private View mTrendsLayout;
    private LinearLayout mCardLayout;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private TextView mInPlanText;

    private RecyclerView mRecyclerView;

    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;

    private TrendsRecyclerViewAdapter mAdapter;

    private Trends mTrends;
    /**
     * Loader stored by setTrends, either the remote loader or an AssetTrendLoader, and passed to
     * each opened category fragment.
     */
    private TrendLoader mTrendLoader;

    /**
     * Set during asset loading to the folder that matches the JSON file tried last, so the
     * AssetTrendLoader reads files from the same place the trends came from.
     */
    private String mTrendsPath;
    private View mProgressBarLayout;
    private ProgressBar mProgressBar;

    /**
     * Held while loading so onPause can detach the callback, and reused as the file loader when
     * remote trends arrive.
     */
    private RemoteTrendLoader mRemoteLoader;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    public static TrendsFragment newInstance() {
        return new TrendsFragment();
    }

    // =============================================================================================
    // Base Methods
    // =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Reads the "fragmentType" argument, keeping the default of 1 when there are no
            // arguments or the key is absent; getFragmentType returns it.
            fragmentType = args.getInt("fragmentType", fragmentType);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trends, container, false);

        mCardLayout = rootView.findViewById(R.id.cardLayout);
        // The card uses the primary colour as its background, and its three texts use the matching
        // foreground colour.
        mCardLayout.setBackgroundColor(getPrimaryColor());

        final int textColor = getPrimaryForeColor();
        mTitleText = rootView.findViewById(R.id.title);
        mTitleText.setTextColor(textColor);
        mSubtitleText = rootView.findViewById(R.id.subtitle);
        mSubtitleText.setTextColor(textColor);
        mInPlanText = rootView.findViewById(R.id.inPlan);
        mInPlanText.setTextColor(textColor);

        mRecyclerView = rootView.findViewById(R.id.trendList);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is turned off so the category list scrolls with the surrounding layout.
        mRecyclerView.setNestedScrollingEnabled(false);

        final int highlightColor = getHighlightColor();

        mPlaceholder = rootView.findViewById(R.id.placeholder);

        mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(highlightColor);

        mPlaceholderTitle = rootView.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(highlightColor);
        mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(highlightColor);

        mProgressBarLayout = rootView.findViewById(R.id.progressBarLayout);
        mProgressBar = rootView.findViewById(R.id.progressBar);
        mTrendsLayout = rootView.findViewById(R.id.trendsLayout);
        // Tinting runs after the progress bar is looked up, because setProgressColor skips the
        // tint when the field is still null.
        setProgressColor(highlightColor);

        // Draws the current state before any load finishes; while mTrends is null this shows the
        // placeholder.
        updateTrends(null);
        // The result may arrive after this method returns, which is why setTrends posts its redraw
        // to the UI thread.
        loadTrendsFromServer();

        return rootView;
    }

    @Override
    public void onPause() {
        // Clearing the callback before dropping the reference leaves the loader with nothing to
        // call back into this fragment.
        if (mRemoteLoader != null) {
            mRemoteLoader.setCallback(null);
            mRemoteLoader = null;
        }
        super.onPause();
    }

    private void loadTrendsFromServer() {
        // getInstance may return null, in which case the bundled assets are used straight away.
        mRemoteLoader = RemoteTrendLoader.getInstance(getActivity());
        if (mRemoteLoader != null) {
            mRemoteLoader.loadTrends(getActivity(), getFairConfiguration(), new RemoteTrendLoader.TrendsCallback() {
                @Override
                public void onTrendsLoaded(Trends trends) {
                    // A null result falls back to assets only while the fragment is attached,
                    // since asset loading calls getString and getFairConfiguration, which need a
                    // context.
                    if (trends == null) {
                        if (isAdded()) {
                            loadTrendsFromAssets();
                        }
                    } else {
                        // The remote loader becomes the file source for these trends, so documents
                        // and images are fetched through it.
                        setTrends(trends, mRemoteLoader);
                    }
                }

                @Override
                public void onProgress(float value) {
                    // Progress values are shown as they arrive.
                    showProgress(value);
                }
            });
        } else {
            loadTrendsFromAssets();
        }
    }

    private void setProgressColor(int color) {
        if (mProgressBar != null) {
            DrawableCompat.setTint(mProgressBar.getProgressDrawable(), color);
        }
    }


    private void showProgress(float value) {
        // Treats the value as a fraction and converts it to a percent. For example, 0.42 gives 42
        // and keeps the bar visible, while 1.0 gives 100 and hides it.
        final int intValue = (int) (value * 100.0f);
        if (mProgressBarLayout != null) {
            if (intValue < 100) {
                mProgressBarLayout.setVisibility(View.VISIBLE);
            } else {
                mProgressBarLayout.setVisibility(View.GONE);
            }
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(intValue);
        }
    }

    private void loadTrendsFromAssets() {
        FairConfiguration configuration = getFairConfiguration();

        Trends trends = null;
        if (configuration != null) {
            // The path is set before the attempt, so if this file is missing the fallback below
            // overwrites it with the root folder.
            mTrendsPath = String.format("%s/%s", configuration.getApiFairId(),
                    TRENDS_DIRECTORY);
            // First attempt: the trends JSON inside the fair's own folder,
            // "<fairId>/<trends_json>".
            trends = loadTrendsFromAssets(String.format("%s/%s",
                    configuration.getApiFairId(), getString(R.string.trends_json)));
        }

        // Fall back to the trends bundled without a fair id
        if (trends == null) {
            // Second attempt: the same file name at the asset root, paired with the root trends
            // folder.
            mTrendsPath = TRENDS_DIRECTORY;
            trends = loadTrendsFromAssets(getString(R.string.trends_json));
        }

        // If both attempts fail nothing is stored, and the placeholder drawn earlier stays
        // visible.
        if (trends != null) {
            setTrends(trends, new AssetTrendLoader(mTrendsPath));
        }
    }

    /**
     * Returns null when there is no app object, the text is empty or reading throws; Gson parses
     * only non-empty text.
     */
    private Trends loadTrendsFromAssets(String jsonFileName) {
        InputStream inputStream = null;
        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            AssetManager manager = fairApp.getAssets();
            try {
                // A failed open is only logged, and inputStream stays null.
                inputStream = manager.open(jsonFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            String jsonStr = FileUtils.getStringFromStream(inputStream);
            Trends trends = null;
            if (!TextUtils.isEmpty(jsonStr)) {
                trends = GsonUtils.getInstance().fromJson(jsonStr, Trends.class);
            }
            return trends;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // =============================================================================================
    // Public Methods
    // =============================================================================================

    public void setTrends(final Trends trends, final TrendLoader trendLoader) {
        // A null argument is ignored, and the previous trends and loader are kept.
        if (trends != null) {
            mTrends = trends;
            mTrendLoader = trendLoader;
            // The fields are updated even when the fragment is detached, but the redraw runs only
            // while it is attached, since getActivity is needed to reach the UI thread.
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTrends(trendLoader);
                    }
                });
            }
        }
    }

    private void updateTrends(TrendLoader trendLoader) {
        MesseFrankfurtApp app = getFairApp();
        // The list is drawn only when there is a category list and an app object; otherwise the
        // trends layout is hidden and the placeholder shown.
        if (mTrends != null && mTrends.getCategories() != null && app != null) {
            mTitleText.setText(mTrends.getTitle());
            mSubtitleText.setText(mTrends.getSubtitle());

            mAdapter = new TrendsRecyclerViewAdapter(getActivity(), mTrends.getCategories(), trendLoader, this);
            mRecyclerView.setAdapter(mAdapter);

            // The "in plan" text is hidden and the card gets no click listener when there is no
            // hall, no configuration or the hall is not active. Otherwise the card becomes
            // clickable and opens the hall plan.
            if (TextUtils.isEmpty(mTrends.getHall()) ||
                    getFairConfiguration() == null ||
                    !getFairConfiguration().isActiveHall(mTrends.getHall())) {
                mInPlanText.setVisibility(View.GONE);
            } else {
                mCardLayout.setOnClickListener(this);
            }
            mTrendsLayout.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.GONE);
        } else {
            mTrendsLayout.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    // =============================================================================================
    // Interface Implementations (Base)
    // =============================================================================================

    @Override
    public String getTitle(MainActivity activity) {
        // The title comes from the configuration entry "trends" and is null when the activity has
        // no configuration.
        FairConfiguration configuration = activity.getFairConfiguration();
        String title = null;
        if (configuration != null) {
            title = configuration.getTitle("trends");
        }
        return title;
    }

    @Override
    public int getFragmentType() {
        return fragmentType;
    }

    // =============================================================================================
    // Interfaces Implementations
    // =============================================================================================

    @Override
    public void onClick(View view) {
        // Only the card is handled, and only when the trends name a hall; the booth and the trends
        // object go with it to the plan.
        if (view == mCardLayout) {
            if (mTrends != null &&
                    !TextUtils.isEmpty(mTrends.getHall())) {
                openHallPlan(mTrends.getHall(), mTrends.getBooth(), mTrends);
            }
        }
    }

    @Override
    public void onListContentClick(IListContent content) {
        if (content instanceof Trends.Category) {
            Trends.Category category = (Trends.Category) content;
            // Create the fragment using the children data
            TrendsCategoryFragment fragment = TrendsCategoryFragment.newInstance();
            // The child screen gets this screen's loader, so its documents and images come from
            // the same source as the list.
            fragment.setCategories(category, mTrendLoader);
            showFragment(fragment);
        }
    }

    @Override
    public void onListContentClick(String title, String document, IListContent content) {
    }
}
