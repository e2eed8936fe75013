/*
 * Binds a list of IListContent items to rows inflated from one layout resource, and chooses per
 * item type what a row shows: its icon URL, download or audio progress, a right-hand action icon,
 * and where taps go. The constructors set the optional id, type, tint and icon listener. The short
 * form leaves id and type null, and onBindViewHolder uses that to pick the one-argument click
 * callback. ViewHolder is an inner class, so it can read mTintColor at creation and tint once per
 * holder rather than on each bind. Row taps go to the IListContent listener, while taps on the
 * right icon of Download and AudioGuide rows go to the optional OnIconClickListener.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ListContentRecyclerViewAdapter extends RecyclerView.Adapter
    {
    /**
     * Held by reference, so addItem changes the caller's list, and changes the caller makes show
     * up here.
     */
    private final List<IListContent> mValues;
    private final IListContent.OnClickListener mListener;
    private final int mLayout;
    private final MesseFrankfurtApp mApplication;
    private final FairConfiguration mConfig;
    /**
     * Created lazily on the first getTime call and reused afterwards.
     */
    private SimpleDateFormat dateFormat;
    private final String mId;
    private final String mType;
    // -1 means no tint color was given
    private final int mTintColor;
    /**
     * Only the eight-argument constructor sets this. With the other constructors it stays null,
     * and right-icon taps then do nothing.
     */
    private OnIconClickListener mIconClickListener;

    /**
     * Short form: id and type are null and the tint is -1, so rows use the one-argument click
     * callback and no tint is applied.
     */
    public ListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<IListContent> items, IListContent.OnClickListener listener, int layout) {
        mApplication = application;
        mConfig = application.getFairConfiguration();
        mValues = items;
        mListener = listener;
        mLayout = layout;
        mId = null;
        mType = null;
        mTintColor = -1;
        }

    public ListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<IListContent> items, IListContent.OnClickListener listener, int layout, String id, String type, int tintColor, OnIconClickListener iconClickListener) {
        this(application, items, listener, layout, id, type, tintColor);
        mIconClickListener = iconClickListener;
        }

    public ListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<IListContent> items, IListContent.OnClickListener listener, int layout, String id, String type, int tintColor) {
        mApplication = application;
        mConfig = application.getFairConfiguration();
        mValues = items;
        mListener = listener;
        mLayout = layout;
        mId = id;
        mType = type;
        mTintColor = tintColor;
        }

    /**
     * Only appends to the list and calls no notify method, so the caller must tell the
     * RecyclerView about the new row.
     */
    public void addItem(IListContent item) {
        mValues.add(item);
        }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row uses the same mLayout.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        return new ViewHolder(view);
        }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A null entry skips all binding, so a recycled holder keeps whatever it showed before.
        final IListContent item = mValues.get(position);
        if (item != null)
            {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // These defaults fit types without special handling: the right icon is visible but not
            // clickable, and a progress of -1 keeps the progress bar hidden.
            boolean rightIconHidden = false;
            boolean iconHandlesClick = false;
            int progress = -1;
            viewHolder.mTitleView.setText(item.getDisplayTitle());
            if (viewHolder.mSubtitleView != null)
                {
                if (item.getDisplaySubTitle() != null)
                    {
                    viewHolder.mSubtitleView.setText(item.getDisplaySubTitle());
                    viewHolder.mSubtitleView.setVisibility(View.VISIBLE);
                    }
                else
                    viewHolder.mSubtitleView.setVisibility(View.GONE);
                }

            String logoUrl = null;
            // Exhibitor contacts use their icon URL as it is, event contacts go through
            // buildEventIconUrl, and every other item goes through buildLogoUrl.
            if (item instanceof ExhibitorContact)
                logoUrl = item.getDisplayIconUrl();
            else if (item instanceof Event.EventContact)
                logoUrl = getEventIconUrl(item);
            else
                {
                logoUrl = getIconUrl(item);
                }
            // An empty or null URL loads nothing, so the image view keeps its previous content.
            if (!TextUtils.isEmpty(logoUrl))
                mApplication.loadLogoInto(logoUrl, viewHolder.mIconImage);
            if (item instanceof Download)
                {
                Download download = (Download) item;
                progress = download.getProgress();
                boolean fileExists = true;
                // The file is only checked in an "Exhibitor" list and while progress is under 100.
                // For example, progress 40 with no saved file shows the icon, while progress 100
                // or any other list type leaves fileExists true and hides it.
                if ("Exhibitor".equals(mType))
                    {
                    if (progress < 100)
                        {
                        String saveName = download.getSaveName();
                        File downloadedFile = mApplication.createFile(saveName);
                        fileExists = downloadedFile.exists();
                        }
                    }
                    // the download icon is only shown while the file is missing
                    rightIconHidden = fileExists;

                viewHolder.mCheckBoxLayout.setVisibility(View.GONE);
                iconHandlesClick = true;
                }
            else if (item instanceof Video)
                {
                viewHolder.mCheckBoxLayout.setVisibility(View.GONE);
                rightIconHidden = false;
                }
            else if (item instanceof AudioGuide)
                {
                AudioGuide audioGuide = (AudioGuide) item;
                progress = audioGuide.getProgress();
                boolean fileExists = true;
                // Unlike downloads, audio guides check their file in every list, located by title
                // rather than by save name.
                if (progress < 100)
                    {
                    String title = audioGuide.getTitle();
                    File audioFile = mApplication.createAudioFile(title);
                    fileExists = audioFile.exists();
                    }

                rightIconHidden = fileExists;
                iconHandlesClick = true;
                }
            else if (item instanceof Special)
                {
                Special special = (Special) item;
                // The name replaces the display title set above when present, and the icon is
                // loaded again through buildDownloadUrl, replacing any logo loaded earlier.
                if (special.getName() != null)
                    viewHolder.mTitleView.setText(special.getName());

                String iconUrl = item.getDisplayIconUrl();
                if (!TextUtils.isEmpty(iconUrl))
                    {
                    viewHolder.mIconImage.setVisibility(View.VISIBLE);
                    mApplication.getImageLoader().loadImage(mApplication, mConfig.buildDownloadUrl(iconUrl), viewHolder.mIconImage);
                    }
                else
                    viewHolder.mIconImage.setVisibility(View.GONE);
                }
            else if (item instanceof ExhibitorContact)
                {
                // For exhibitor contacts the summary line shows the contact's position.
                String summary = ((ExhibitorContact) item).getPosition();
                viewHolder.mSummaryView.setText(summary);
                }


            if (viewHolder.mIconRight != null)
                {

                // A hidden icon is set to GONE rather than INVISIBLE, so it takes no space in the
                // row.
                viewHolder.mIconRight.setVisibility(rightIconHidden ? View.GONE : View.VISIBLE);
                // A click listener is attached only when the icon is visible and the type handles
                // clicks, which is Download or AudioGuide.
                if (!rightIconHidden && iconHandlesClick)
                    {
                    viewHolder.mIconRight.setOnClickListener(new View.OnClickListener()
                        {

                        @Override
                        public void onClick(View view)
                            {
                            if (mIconClickListener != null)
                                {
                                mIconClickListener.onIconClick(item);
                                }

                            }
                        });
                    }
                }

            if (viewHolder.mProgressBar != null)
                {
                // The bar only shows strictly between 0 and 100. For example, 45 shows at 45,
                // while -1, 0 and 100 all hide it.
                if (progress > 0 && progress < 100)
                    {
                    viewHolder.mProgressBar.setProgress(progress);
                    viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    viewHolder.mProgressBar.setVisibility(View.GONE);
                    }
                }

            viewHolder.mView.setOnClickListener(v -> {
                if (mListener != null)
                    {
                    // The one-argument callback runs only when both id and type are null. If
                    // either one is set, the three-argument form gets both, even when one of them
                    // is null.
                    if (mId == null && mType == null)
                        mListener.onListContentClick(item);
                    else
                        mListener.onListContentClick(mId, mType, item);
                    }
                });
            }
        }

    /**
     * Returns an empty string for a null calendar. The shared SimpleDateFormat is not thread-safe,
     * so calls must stay on one thread.
     */
    private String getTime(Calendar cal) {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy, HH:mm");
        return cal != null ? dateFormat.format(cal.getTime()) : "";
        }

    /**
     * Without a fair configuration the raw display URL is returned unchanged.
     */
    private String getIconUrl(IListContent item) {
        String logoUrl = item.getDisplayIconUrl();
        if (mConfig != null)
            logoUrl = mConfig.buildLogoUrl(logoUrl);
        return logoUrl;
        }

    private String getEventIconUrl(IListContent item) {
        String logoUrl = item.getDisplayIconUrl();
        if (mConfig != null)
            logoUrl = mConfig.buildEventIconUrl(logoUrl);
        return logoUrl;
        }

    @Override
    public int getItemCount() {
        return mValues.size();
        }

    /**
     * Views are looked up by id once per holder. Any view missing from the layout stays null, and
     * binding checks the subtitle, right icon and progress bar for this.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
        {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mSubtitleView;
        public final TextView mSummaryView;
        public final TextView mAdLabel;
        public final ImageView mIconImage;
        public final ImageView mIconRight;
        public final ProgressBar mProgressBar;
        public final LinearLayout mItemLayout;
        public final LinearLayout mCheckBoxLayout;
        public final CheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemLayout = view.findViewById(R.id.itemLayout);
            mTitleView = view.findViewById(R.id.title);
            mSummaryView = view.findViewById(R.id.summary);
            mSubtitleView = view.findViewById(R.id.subtitle);
            mProgressBar = view.findViewById(R.id.progress);
            // The progress drawable is tinted once here, when the holder is created, not on each
            // bind.
            if (mTintColor != -1)
                {
                if (mProgressBar != null)
                    {
                    TintUtils.tintDrawable(mProgressBar.getProgressDrawable(), mTintColor);
                    }

                }
            mIconImage = (ImageView) view.findViewById(R.id.icon);
            mIconRight = view.findViewById(R.id.icon_right);
            if (mTintColor != -1)
                {
                if (mIconRight != null)
                    mIconRight.setColorFilter(mTintColor);

                }
            mCheckBoxLayout = view.findViewById(R.id.checkboxLayout);
            mCheckBox = view.findViewById(R.id.checkbox);
            mAdLabel = view.findViewById(R.id.adLabel);
            }

        @Override
        public String toString() {
            // Appends the current title text to the default holder description.
            return super.toString() + " '" + mTitleView.getText() + "'";
            }
        }

    /**
     * Receives the item whose right-hand icon was tapped. Only Download and AudioGuide rows attach
     * that listener.
     */
    public interface OnIconClickListener
        {
        void onIconClick(IListContent content);
        }

    /**
     * An index at or past the end returns null instead of throwing. For example, with 3 items,
     * position 3 gives null, while a negative position still reaches List.get and throws.
     */
    public IListContent getItem(int position) {
        if (mValues != null && mValues.size() > position)
            return mValues.get(position);
        return null;
        }
    }
