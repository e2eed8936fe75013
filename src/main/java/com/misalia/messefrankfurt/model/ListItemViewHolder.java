package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.TintUtils;

/**
 * This view holder is used to bind list items to RecyclerView items
 * It holds references to all required views for showing list items
 * These include: name of the object, image, etc...
 * <p/>
 * Clicking on an item will call the onListContentClick method of the given OnClickListener
 */
public class ListItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * View types chosen by the adapter; bindToItem adds extra styling only for TOP_CONTENT,
     * TOP_PRODUCT and SORT_BUTTON, and all other types get just the title, subtitle, tag and click
     * binding.
     */
    public static final int VIEW_TYPE_TOP_CONTENT = 1;
    public static final int VIEW_TYPE_LOADING = 2;
    public static final int VIEW_TYPE_SORT_BUTTON = 3;
    public static final int VIEW_TYPE_CONTENT = 4;
    public static final int VIEW_TYPE_TOP_HALL = 5;
    public static final int VIEW_TYPE_TOP_PRODUCT = 6;

    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, opaque white, so a highlight color of pure white counts as
     * "no color" in the checks below.
     */
    public static final int NO_COLOR = -1;

    public final View mView;
    public final TextView mTitleView;
    public final TextView mSubtitleView;
    public final TextView mAdLabelView;
    public final ImageView mIconImage;
    public final ImageView mBadgeIcon;
    public final ImageView mFavoriteImage;

    private final LinearLayout mTagLayout;
    private final LinearLayout mInfoLayout;

    private final ImageView mDownloadTag;
    private final ImageView mVideoTag;
    private final ImageView mPressReleaseTag;
    private final ImageView mJobOfferTag;
    private final ImageView mProductLinkTag;
    private final ImageView mWebShopTag;
    private final ImageView mAppointmentTag;
    private final ImageView mNoteTag;
    private final ImageView mPhotoTag;
    private final ImageView mVisitedTag;

    public IListContent mItem;

    private final ProgressBar mProgressBar;
    private final ColorFilter mHighlightColorFilter;
    private final int mHighlightColor;

    /**
     * Constructor
     *
     * @param view The root view of the list row
     * @param highlightColor The highlight color, which is used to highlight certain items and icons
     */
    public ListItemViewHolder(View view, int highlightColor) {
        super(view);
        mHighlightColor = highlightColor;
        mHighlightColorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);

        mView = view;

        // get references to all views defined in the item layout (view)
        mTitleView = (TextView) view.findViewById(R.id.title);
        mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
        mAdLabelView = (TextView) view.findViewById(R.id.adLabel);
        mIconImage = (ImageView) view.findViewById(R.id.icon);
        mBadgeIcon = (ImageView) view.findViewById(R.id.badgeIcon);
        mFavoriteImage = (ImageView) view.findViewById(R.id.favoriteStar);

        mTagLayout = (LinearLayout) view.findViewById(R.id.tagLayout);
        mInfoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);

        // Tags are tinted once here, so a holder keeps the highlight color it was created with for
        // all later binds.
        mDownloadTag = (ImageView) view.findViewById(R.id.downloadTag);
        TintUtils.tintImage(mDownloadTag, mHighlightColor);
        mVideoTag = (ImageView) view.findViewById(R.id.videoTag);
        TintUtils.tintImage(mVideoTag, mHighlightColor);

        mPressReleaseTag = (ImageView) view.findViewById(R.id.pressReleaseTag);
        TintUtils.tintImage(mPressReleaseTag, mHighlightColor);
        mJobOfferTag = (ImageView) view.findViewById(R.id.jobOfferTag);
        TintUtils.tintImage(mJobOfferTag, mHighlightColor);
        mProductLinkTag = (ImageView) view.findViewById(R.id.productLinkTag);
        TintUtils.tintImage(mProductLinkTag, mHighlightColor);
        mWebShopTag = (ImageView) view.findViewById(R.id.webShopTag);
        TintUtils.tintImage(mWebShopTag, mHighlightColor);

        mAppointmentTag = (ImageView) view.findViewById(R.id.appointmentTag);
        TintUtils.tintImage(mAppointmentTag, mHighlightColor);
        mNoteTag = (ImageView) view.findViewById(R.id.noteTag);
        TintUtils.tintImage(mNoteTag, mHighlightColor);
        mPhotoTag = (ImageView) view.findViewById(R.id.photoTag);
        TintUtils.tintImage(mPhotoTag, mHighlightColor);
        mVisitedTag = (ImageView) view.findViewById(R.id.visitedTag);
        TintUtils.tintImage(mVisitedTag, mHighlightColor);

        // the progress bar is only present in the loading view
        mProgressBar = (ProgressBar) view.findViewById(R.id.list_progress);
        if (mProgressBar != null && mProgressBar.getIndeterminateDrawable() != null) {
            // set the color of the spinner
            mProgressBar.getIndeterminateDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String toString() {
        // Appends the title text for debug output, or empty quotes when the layout has no title
        // view.
        return super.toString() + " '" + (mTitleView != null ? mTitleView.getText().toString() : "") + "'";
    }

    /**
     * Binds to an item in the list. This is used for the default case when showing list content of regular
     * and special lists.
     *
     * @param item the IListContent item
     * @param viewType the type of the view, one of the VIEW_TYPE_* constants
     * @param listener the optional OnClickListener
     * @param showFavorite indicator to show if this is a favorites or not
     */
    public void bindToItem(final IListContent item, int viewType, final IListContent.OnClickListener listener, boolean showFavorite) {
        // Passes no ad label; with null text and zero colors the Exhibitor branch hides the label.
        bindToItem(item, viewType, listener, showFavorite, null, 0, 0);
    }

    /**
     * Binds to an item in the list. For favorites the subtitle is built from hall, searchTerm and booth.
     *
     * @param item the IListContent item
     * @param viewType the type of the view, one of the VIEW_TYPE_* constants
     * @param listener the optional OnClickListener
     * @param searchTerm text placed between the hall name and the booth in the subtitle
     * @param context current Context
     */
    public void bindToItem(final IListContent item, final int viewType, final IListContent.OnClickListener listener, String searchTerm, Context context) {
        // This overload sets only the title, the favorite subtitle and the click handler, so tags,
        // ad label and activated state stay as a previous bind left them.
        if (mTitleView != null) {
            mTitleView.setText(item.getDisplayTitle());
        }

        // check to see if we have a sub-title in the layout
        if (mSubtitleView != null) {
            if (item instanceof SpecialListContent) {
                // Only FAVORITE special content rewrites the subtitle; if the hall maps to "Hall
                // 3", the search term is "Level 1" and the booth is "B10", the result is "Hall 3
                // Level 1 B10", and with no booth it keeps a trailing space.
                if (item.getContentType().equals("FAVORITE")) {
                    // get the Location object and use the hall and the booth number
                    Exhibitor.Location location = ((SpecialListContent) item).getLocation();
                    String hallId =  location.getHall();
                    String booth = location.getBooth();
                    String subTitle = "";
                    if (!TextUtils.isEmpty(hallId)) {

                        subTitle += HallMapper.getHallName(context, hallId) + " ";
                    }
                    if (!TextUtils.isEmpty(searchTerm)) {
                        subTitle += searchTerm + " ";
                    }
                    if (!TextUtils.isEmpty(booth)) {
                        subTitle += booth;
                    }
                    mSubtitleView.setText(subTitle);
                }
            }
        }
        // Unlike the other overload, this passes the item itself, not a wrapped entity.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onListContentClick(item);
                }
            }
        });
    }

    /**
     * Binds to an item in the list.
     *
     * @param item the IListContent item
     * @param viewType the type of the view, one of the VIEW_TYPE_* constants
     * @param listener the optional OnClickListener
     * @param showFavorite indicator to show if this is a favorites or not
     * @param adLabelText the text of the ad label of an exhibitor
     * @param adLabelTextColor the text color of the ad label
     * @param adLabelBackgroundColor the background color of the ad label
     */
    public void bindToItem(final IListContent item, int viewType, final IListContent.OnClickListener listener, boolean showFavorite, String adLabelText, int adLabelTextColor, int adLabelBackgroundColor) {

        // A null item leaves the row, including its previous click listener, unchanged.
        if (item != null) {

            if (mTitleView != null) {
                mTitleView.setText(item.getDisplayTitle());
            }

            // check to see if we have a sub-title in the layout
            if (mSubtitleView != null) {
                String subtitle = item.getDisplaySubTitle();
                mSubtitleView.setText(subtitle);
            }

            // Title color is set in both cases so a recycled row does not keep the highlight of an
            // earlier favorite hall.
            if (item instanceof Hall) {
                if (showFavorite) {
                    mTitleView.setTextColor(mHighlightColor);
                    if (mFavoriteImage != null) {
                        mFavoriteImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTitleView.setTextColor(Color.parseColor("#2c2c2c"));
                    if (mFavoriteImage != null) {
                        mFavoriteImage.setVisibility(View.GONE);
                    }
                }
            }

            if (item instanceof Exhibitor) {

                // A color of 0 is fully transparent, so it is treated as unset; INVISIBLE keeps
                // the label's space so rows stay aligned.
                if (adLabelText != null && adLabelTextColor != 0 && adLabelBackgroundColor != 0) {
                    mAdLabelView.setText(adLabelText);
                    mAdLabelView.setTextColor(adLabelTextColor);
                    mAdLabelView.setBackgroundColor(adLabelBackgroundColor);
                    mAdLabelView.setVisibility(View.VISIBLE);
                } else {
                    mAdLabelView.setVisibility(View.INVISIBLE);
                }
                showTags((Exhibitor) item);
            }

            // Here the row is always activated and the label always shown; unless the highlight is
            // NO_COLOR, its background replaces the color set in the Exhibitor branch above.
            if (viewType == VIEW_TYPE_TOP_CONTENT) {
                mView.setActivated(viewType == VIEW_TYPE_TOP_CONTENT);
                if (mAdLabelView != null) {
                    mAdLabelView.setVisibility(viewType == VIEW_TYPE_TOP_CONTENT ? View.VISIBLE : View.GONE);
                    if (mHighlightColor != NO_COLOR) {
                        mAdLabelView.setBackgroundColor(mHighlightColor);
                    }
                }
                // Top content wraps an entity, so the tags come from the wrapped exhibitor rather
                // than from the item.
                IListContent listContent = item.getItem();
                if (listContent instanceof Exhibitor) {
                    showTags((Exhibitor) listContent);
                }
            } else if (viewType == VIEW_TYPE_TOP_PRODUCT) {
                mView.setActivated(viewType == VIEW_TYPE_TOP_PRODUCT);
                if (mAdLabelView != null) {
                    mAdLabelView.setVisibility(viewType == VIEW_TYPE_TOP_PRODUCT ? View.VISIBLE : View.GONE);
                    if (mHighlightColor != NO_COLOR) {
                        mAdLabelView.setBackgroundColor(mHighlightColor);
                    }
                }
            } else if (viewType == VIEW_TYPE_SORT_BUTTON) {

                // check if the required parent view has subtitle text
                if (mSubtitleView != null) {
                    // The subtitle is collapsed when empty so the sort button keeps a single line.
                    boolean subtitleHasContent = mSubtitleView.getText().length() > 0;
                    // update visibility according to whether it has text or not
                    mSubtitleView.setVisibility(subtitleHasContent ? View.VISIBLE : View.GONE);
                }

                if (mHighlightColor != NO_COLOR) {
                    mTitleView.setBackgroundColor(mHighlightColor);

                    // set dropdown icon to white
                    Drawable icon = TintUtils.tintDrawable(mTitleView.getContext(), R.drawable.ic_list_dropdown, NO_COLOR);
                    mTitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                }
            }

            // HANDLE CLICKS ON ANY ITEM
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // if the item wraps an entity, pass that entity on
                        IListContent content = item.getItem() != null ? item.getItem() : item;
                        listener.onListContentClick(content);
                    }
                }
            });
        }
    }

    /**
     * |= rather than || so every tag's visibility is set even after one is found true; the tag row
     * is hidden when no tag shows.
     */
    private void showTags(Exhibitor exhibitor) {
        boolean showLayout = setImageVisible(mDownloadTag, exhibitor.hasDownloads());
        showLayout |= setImageVisible(mJobOfferTag, exhibitor.hasJobOffer());
        showLayout |= setImageVisible(mPressReleaseTag, exhibitor.hasPressRelease());
        showLayout |= setImageVisible(mProductLinkTag, exhibitor.hasProduct());
        showLayout |= setImageVisible(mVideoTag, exhibitor.hasVideo());
        showLayout |= setImageVisible(mWebShopTag, exhibitor.hasWebShop());
        mTagLayout.setVisibility(showLayout ? View.VISIBLE : View.GONE);
    }

    /**
     * hasOrder drives the visited tag; the info row is hidden when none of the four tags shows.
     */
    public void setFavorite(boolean isFavorite, boolean hasAppointment, boolean hasNote, boolean hasPhotos, boolean hasOrder, View.OnClickListener favoriteClickListener) {
        setImageActive(mFavoriteImage, mHighlightColor, isFavorite, favoriteClickListener);

        boolean showLayout = setImageVisible(mAppointmentTag, hasAppointment);
        showLayout |= setImageVisible(mNoteTag, hasNote);
        showLayout |= setImageVisible(mPhotoTag, hasPhotos);
        showLayout |= setImageVisible(mVisitedTag, hasOrder);

        if (mInfoLayout != null) {
            mInfoLayout.setVisibility(showLayout ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The image is always marked active with the given color, whatever the favorite state.
     */
    public void setFavoriteImageResource(int imageResId, int highlightColor, View.OnClickListener favoriteClickListener) {
        if (mFavoriteImage != null) {
            mFavoriteImage.setImageResource(imageResId);
        }
        setImageActive(mFavoriteImage, highlightColor, true, favoriteClickListener);
    }

    /**
     * A missing view returns false so it cannot force its parent layout visible.
     */
    private boolean setImageVisible(ImageView imageView, boolean isVisible) {
        if (imageView != null) {
            imageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            return isVisible;
        }
        return false;
    }

    /**
     * The filter is cleared when inactive so a recycled row loses an earlier tint; a null listener
     * removes the previous one.
     */
    private void setImageActive(ImageView imageView, int highlightColor, boolean isActive, View.OnClickListener favoriteClickListener) {
        if (imageView != null) {
            imageView.setActivated(isActive);
            if (isActive) {
                imageView.setColorFilter(highlightColor);
            } else {
                imageView.setColorFilter(null);
            }
            imageView.setOnClickListener(favoriteClickListener);
        }
    }
}
