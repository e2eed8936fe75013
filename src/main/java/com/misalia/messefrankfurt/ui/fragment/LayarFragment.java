/*
 * Shows an information screen with a header, two image-and-text rows and a button that opens the
 * store listing for MesseFrankfurtApp.LAYAR_PACKAGE_NAME through RateManager. The header text can
 * come from a "header_text" argument. All views are tinted with the highlight color when one is
 * set.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * A simple {@link AbstractBaseFragment} subclass.
 */
public class LayarFragment extends AbstractBaseFragment implements View.OnClickListener {

    private TextView mHeaderText;
    private ImageView mFirstImage;
    private TextView mFirstText;
    private ImageView mSecondImage;
    private TextView mSecondText;
    private View mButtonDevider;
    private Button mPlayStoreButton;

    public static LayarFragment newInstance() {
        LayarFragment fragment = new LayarFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    public LayarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layar, container, false);

        String headerText = null;
        // With no arguments or no "header_text" key, the header keeps the layout's text.
        if (getArguments() != null) {
            headerText = getArguments().getString("header_text");
        }

        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        if (headerText != null) {
            mHeaderText.setText(headerText);
        }
        mFirstImage = (ImageView) view.findViewById(R.id.firstImage);
        mFirstText = (TextView) view.findViewById(R.id.firstText);
        mSecondImage = (ImageView) view.findViewById(R.id.secondImage);
        mSecondText = (TextView) view.findViewById(R.id.secondText);
        mButtonDevider = view.findViewById(R.id.buttonDevider);
        mPlayStoreButton = (Button) view.findViewById(R.id.playStoreButton);

        // The fragment itself listens, and onClick tells views apart by identity.
        mPlayStoreButton.setOnClickListener(this);

        int color = getHighlightColor();
        // A color of 0 means no highlight is set, so every view keeps its layout colors.
        if (color != 0) {
            mHeaderText.setTextColor(color);
            mFirstImage.setColorFilter(color);
            mFirstText.setTextColor(color);
            mSecondImage.setColorFilter(color);
            mSecondText.setTextColor(color);
            mButtonDevider.setBackgroundColor(color);
            mPlayStoreButton.setTextColor(color);
        }

        return view;
    }

    // Implementation View.OnClickListener

    @Override
    public void onClick(View view) {
        // Only the store button is registered, but the identity check keeps other views from
        // triggering the store page.
        if (view == mPlayStoreButton) {
            RateManager.showAppInPlayStore(getActivity(), MesseFrankfurtApp.LAYAR_PACKAGE_NAME);
        }
    }

    /**
     * Implementation AbstractBaseFragment
     */
    @Override
    public String getTitle(MainActivity mainActivity) {
        FairConfiguration conf = mainActivity.getFairConfiguration();
        if (conf != null) {
            // Title is looked up under the "layar" key; null when no configuration is loaded.
            return conf.getTitle("layar");
        }

        return null;
    }
}
