/*
 * Lists a checkbox row for each news feed type in the fair configuration's type order, skipping
 * types without a known name. Each checkbox writes its state into the shared NewsFilter and stores
 * it immediately. The apply button stores the filter once more and leaves through the activity's
 * back handling.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * Fragment to select which news feed types are shown.
 */
public class NewsFilterFragment extends AbstractBaseFragment implements View.OnClickListener {

    private LinearLayout mFilterLayout;
    private TextView mFilterButton;

    public static NewsFilterFragment newInstance() {
        return new NewsFilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FairConfiguration fairConfiguration = null;

        View view = inflater.inflate(R.layout.fragment_news_filter, container, false);

        mFilterLayout = (LinearLayout) view.findViewById(R.id.layoutFilter);

        // set text/icons for possible feed filters
        // build filter list (depending on fair configuration)
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            fairConfiguration = app.getFairConfiguration();
        }
        if (fairConfiguration != null) {
            // Rows appear in getTypeOrder order; a type whose name id is 0 gets no row.
            for (String type : fairConfiguration.getTypeOrder()) {
                int nameResId = getNameResId(type);
                int iconResId = getIconResId(type);

                if (nameResId != 0) {
                    View filterView = inflater.inflate(R.layout.list_item_news_filter, mFilterLayout, false);
                    setupFilter(filterView, type, nameResId, iconResId);
                    mFilterLayout.addView(filterView);
                }
            }
        }

        // onClick listener for apply button
        mFilterButton = (TextView) view.findViewById(R.id.filterApplyButton);
        mFilterButton.setBackgroundColor(getHighlightColor());
        mFilterButton.setOnClickListener(this);

        return view;
    }

    private void setupFilter(View rootView, String type, int nameResId, int iconResId) {
        TextView appName = (TextView) rootView.findViewById(R.id.name);

        final CheckBox appCheck = (CheckBox) rootView.findViewById(R.id.check);
        // All rows share the same view id, so the checked state is taken from the filter only.
        appCheck.setSaveEnabled(false);
        // Tapping anywhere on the row toggles the checkbox, which then runs the change listener
        // below.
        rootView.setOnClickListener(v -> appCheck.setChecked(!appCheck.isChecked()));
        appName.setText(nameResId);
        appName.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

        // The initial state is set before the listener is attached, so filling the rows does not
        // trigger a store.
        appCheck.setChecked(getFilter().isFilter(type));
        appCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            getFilter().setFilter(type, isChecked);
            storeFilter();
        });
        CompoundButtonCompat.setButtonTintList(appCheck, getColorStateList());
    }

    /**
     * Returns 0 for any unknown or null type, which the caller uses to skip the row.
     */
    private int getNameResId(String type) {
        if ("facebook".equals(type)) {
            return R.string.news_facebook;
        } else if ("xing".equals(type)) {
            return R.string.news_xing;
        } else if ("youtube".equals(type)) {
            return R.string.news_youtube;
        } else if ("instagram".equals(type)) {
            return R.string.news_instagram;
        } else if ("pinterest".equals(type)) {
            return R.string.news_pinterest;
        } else if ("twitter".equals(type)) {
            return R.string.news_twitter;
        }
        return 0;
    }

    /**
     * A result of 0 makes setCompoundDrawablesWithIntrinsicBounds show no left icon.
     */
    private int getIconResId(String type) {
        if ("facebook".equals(type)) {
            return R.drawable.ic_news_facebook;
        } else if ("xing".equals(type)) {
            return R.drawable.ic_news_xing;
        } else if ("youtube".equals(type)) {
            return R.drawable.ic_news_youtube;
        } else if ("instagram".equals(type)) {
            return R.drawable.ic_news_instagram;
        } else if ("pinterest".equals(type)) {
            return R.drawable.ic_news_pinterest;
        } else if ("twitter".equals(type)) {
            return R.drawable.ic_news_twitter;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filterApplyButton) {
            // Stores again even though each toggle has already stored, then closes the screen
            // through the activity's back handling.
            storeFilter();
            getActivity().onBackPressed();
        }
    }

    private void storeFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeNewsFilter();
        }
    }

    public NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        } else {
            // Without a manager, each call returns a fresh filter, so toggles are lost and nothing
            // is stored.
            return new NewsFilter();
        }
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        return mainActivity.getString(R.string.news_filter_title);
    }

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }
}
