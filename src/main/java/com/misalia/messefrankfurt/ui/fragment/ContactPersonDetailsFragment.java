/*
 * Shows one exhibitor contact person under a collapsing header. `newInstance` puts the contact and
 * exhibitor name into fragment arguments, `onCreate` reads them back, and `onCreateView` binds the
 * views and then calls `handleUI` to fill them. `handleUI` hides each row whose field is empty and
 * makes phone, mobile and email clickable; `onClick` turns those clicks into tracked dial or mail
 * intents. An `AppBarLayoutScrollListener` built with this fragment as its listener is attached to
 * the app bar, and `onAlphaChanged` and `onTextSizeChanged` fade the header to black, switch the
 * text colour, show the sticky name when fully collapsed and shrink the name.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

public class ContactPersonDetailsFragment extends AbstractBaseFragment implements AppBarLayoutScrollListener.AppBarListener, View.OnClickListener {
	/**
	 * Argument keys shared by `newInstance`, which writes them, and `onCreate`, which reads them.
	 */
	private static final String CONTACT = "contact_object";
	private static final String EXHIBITOR_NAME = "exhibitor_name";

	private ExhibitorContact mContact;
	private String mExhibitorName;

	private LinearLayout mNameLayoutSticky;
	private LinearLayout mCompartmentLayout;

	private LinearLayout mNameLayout;
	private LinearLayout mPositionLayout;
	private LinearLayout mPhoneLayout;
	private LinearLayout mMobileLayout;

	private CollapsingToolbarLayout mCollapsingToolbarLayout;
	private AppBarLayout mAppBarLayout;

	private TextView mNameSticky;
	private TextView mCompartment;
	private TextView mName;
	private TextView mPosition;
	private TextView mPhone;
	private TextView mMobile;

	private ImageView mBackButton;
	private ImageView mImage;

	private LinearLayout mEmailLayout;
	private TextView mEmail;

	/**
	 * Passing the data through the arguments bundle lets the framework restore it when the
	 * fragment is recreated, unlike setting the fields directly.
	 */
	public static ContactPersonDetailsFragment newInstance(ExhibitorContact contact, String exhibitorName) {
		Bundle arguments = new Bundle();

		arguments.putParcelable(CONTACT, contact);
		arguments.putString(EXHIBITOR_NAME, exhibitorName);

		ContactPersonDetailsFragment fragment = new ContactPersonDetailsFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments both fields stay null, and `handleUI` then leaves every view unfilled.
		if(args != null) {
			mContact = args.getParcelable(CONTACT);
			mExhibitorName = args.getString(EXHIBITOR_NAME);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_person_details, container, false);

		mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar);
		mCollapsingToolbarLayout = (CollapsingToolbarLayout)rootView.findViewById(R.id.collapsing_toolbar_layout);

		mBackButton = (ImageView) rootView.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);

		mNameLayoutSticky = (LinearLayout) rootView.findViewById(R.id.nameLayoutSticky);
		// Both name layouts contain a view with id `toolbar_title`, so each lookup is scoped to
		// its own layout to get the right one.
		mNameSticky = (TextView)mNameLayoutSticky.findViewById(R.id.toolbar_title);

		mImage = (ImageView)rootView.findViewById(R.id.contactImage);

		mNameLayout = (LinearLayout) rootView.findViewById(R.id.nameLayout);
		mName = (TextView)mNameLayout.findViewById(R.id.toolbar_title);

		mCompartmentLayout = (LinearLayout) rootView.findViewById(R.id.contactCompartmentLayout);
		mCompartment = (TextView) rootView.findViewById(R.id.contactCompartment);

		mPositionLayout = (LinearLayout) rootView.findViewById(R.id.contactPositionLayout);
		mPosition = (TextView) rootView.findViewById(R.id.contactPosition);

		mPhoneLayout = (LinearLayout) rootView.findViewById(R.id.contactPhoneLayout);
		mPhone = (TextView) rootView.findViewById(R.id.contactPhone);

		mMobileLayout = (LinearLayout) rootView.findViewById(R.id.contactMobileLayout);
		mMobile = (TextView) rootView.findViewById(R.id.contactMobile);
		
		mEmailLayout = (LinearLayout) rootView.findViewById(R.id.contactMailLayout);
		mEmail = (TextView) rootView.findViewById(R.id.contactMail);
		
		mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));
		
		// `handleUI` needs every view field assigned, so it runs only after all the lookups.
		handleUI();

		return rootView;
	}

	private void handleUI() {
		// Nothing is filled when the contact or the app is null.
		if(mContact != null) {
			MesseFrankfurtApp app = getFairApp();
			if( app != null ) {
				if(!TextUtils.isEmpty(mContact.getDisplayIconUrl())) {
					// Any query string is dropped before loading; for example, "img.jpg?size=2" is
					// split at the "?" and loads as "img.jpg".
					app.loadImageInto(mContact.getDisplayIconUrl().split("\\?")[0], mImage);
				} else {
					// With no image the app bar is hidden, and the header is forced into its fully
					// collapsed look: a black background, white text and the sticky name visible.
					mAppBarLayout.setVisibility(View.GONE);
					onAlphaChanged(1);
				}

				mName.setText(mContact.getName());
				mNameSticky.setText(mContact.getName());

				if(!TextUtils.isEmpty(mContact.getCompartment())) {
					mCompartment.setText(mContact.getCompartment());
				} else {
					mCompartmentLayout.setVisibility(View.GONE);
				}
				
				if(!TextUtils.isEmpty(mContact.getPosition())) {
					mPosition.setText(mContact.getPosition());
				} else {
					mPositionLayout.setVisibility(View.GONE);
				}

				if(!TextUtils.isEmpty(mContact.getPhone())) {
					mPhone.setText(mContact.getPhone());
					// The number is always shown, but it is highlighted and clickable only when
					// the device can make calls; otherwise it stays plain text.
					if(app.canMakePhoneCalls()) {
						mPhone.setTextColor(getHighlightColor());
						mPhone.setOnClickListener(this);
					}
				} else {
					mPhoneLayout.setVisibility(View.GONE);
				}

				if(!TextUtils.isEmpty(mContact.getMobile())) {
					if(app.canMakePhoneCalls()) {
						mMobile.setTextColor(getHighlightColor());
						mMobile.setOnClickListener(this);
					}
					mMobile.setText(mContact.getMobile());
				} else {
					mMobileLayout.setVisibility(View.GONE);
				}

				if(!TextUtils.isEmpty(mContact.getEmail())) {
					mEmail.setText(mContact.getEmail());
					mEmail.setTextColor(getHighlightColor());
					mEmail.setOnClickListener(this);
				} else {
					mEmailLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields. Phone and mobile clicks arrive only if
		// their listeners were set in `handleUI`.
		if(v == mBackButton) {
			if(getActivity() != null) {
				getActivity().onBackPressed();
			}
		} else if(v == mPhone) {
			trackAction("contact_detail_phone", "21",
					String.format("%s_%s", mExhibitorName, "contact_detail_phone"));
			// `ACTION_DIAL` opens the dialer with the displayed number pre-filled and does not
			// place the call, so no call permission is needed.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mPhone.getText().toString()));
			startIntent(intent);
		} else if(v == mMobile) {
			trackAction("contact_detail_mobile", "21",
					String.format("%s_%s", mExhibitorName, "contact_detail_mobile"));
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mMobile.getText().toString()));
			startIntent(intent);
		} else if(v == mEmail) {
			trackAction("contact_detail_mail", "22",
					String.format("%s_%s", mExhibitorName, "contact_detail_mail"));
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+mEmail.getText().toString()));
			startIntent(intent);
		}
	}
	@Override
	public void onAlphaChanged(float alpha) {
		if(mNameLayout == null || mName == null || mNameLayoutSticky == null || mNameSticky == null || mCollapsingToolbarLayout == null)
			return;
		// At alpha 0 the background, text colors, scrim, toolbar alpha and sticky name are reset.
		if(alpha == 0) {
			mNameLayout.setBackgroundColor(Color.WHITE);
			mName.setTextColor(getResources().getColor(R.color.light_black));
			mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
			mCollapsingToolbarLayout.setContentScrimColor(ColorUtils.setAlphaComponent(Color.BLACK, 0));
			mCollapsingToolbarLayout.setAlpha(1f);
			mNameLayoutSticky.setVisibility(View.GONE);
		} else {
			mNameLayout.setBackgroundColor(Color.BLACK);
			
			// Scales the 0–1 collapse fraction to a 0–255 alpha. For example, 0.5 gives 127.5,
			// which is above 120, so the text turns white; 0.4 gives 102, so the text stays dark.
			float currentAlpha = alpha * 255;
			
			if(currentAlpha > 120) {
				mName.setTextColor(Color.WHITE);
				mNameSticky.setTextColor(Color.WHITE);
			} else {
				mName.setTextColor(getResources().getColor(R.color.light_black));
				mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
			}

			// The cast truncates, so 127.5 becomes an alpha of 127 on black.
			int color = ColorUtils.setAlphaComponent(Color.BLACK,(int) currentAlpha);
			
			mCollapsingToolbarLayout.setContentScrimColor(color);
			// The toolbar fades out as the scrim fades in; at a fraction of 0.25 the scrim alpha
			// is about 63 and the toolbar alpha is 0.75.
			mCollapsingToolbarLayout.setAlpha(1 - alpha);
			mNameLayout.setBackgroundColor(color);
			mNameLayoutSticky.setBackgroundColor(color);
			
			// The sticky name appears only at exactly 1, meaning the header is fully collapsed or
			// there is no image.
			if(alpha == 1) {
				mNameLayoutSticky.setVisibility(View.VISIBLE);
			} else {
				mNameLayoutSticky.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTextSizeChanged(float slideOffset) {
		if(mName == null || mNameSticky == null)
			return;
		mName.setScaleX(1 - slideOffset);
		mName.setScaleY(1 - slideOffset);
		mNameSticky.setScaleX(1 - slideOffset);
		mNameSticky.setScaleY(1 - slideOffset);
	}
}
