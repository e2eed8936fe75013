/*
 * Shows the images of one trend category as a three-column grid and lets the user share a snapshot
 * of it. setCategory must run before the view is built, because the images and loader it stores
 * feed the grid adapter, the slideshow opened on a tap and the share menu. If the app object is
 * missing, no views are set up. Sharing captures the grid's drawing cache as a bitmap, writes it
 * as JPEG to a file from createTrendsFile and offers it through an ACTION_SEND chooser with a file
 * provider URI.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsGalleryAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.SlideShowDialogFragment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the images of a trends category in a grid.
 */
// =================================================================================================
public class TrendsGalleryFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    // =============================================================================================
    // Private Fields
    // =============================================================================================

    private Trends.Category mCategory;
    /**
     * Stored and returned by getParentCategory; nothing in this class reads it.
     */
    private Trends.Category mParentCategory;
    /**
     * Loader passed to the grid adapter and the slideshow so both fetch images from the same
     * source.
     */
    private TrendLoader mTrendsLoader;

    private RecyclerView mRecyclerView;

    private TrendsGalleryAdapter mAdapter;

    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;

    // =============================================================================================
    // Constructor
    // =============================================================================================

    public static TrendsGalleryFragment newInstance() {
        return new TrendsGalleryFragment();
    }

    // =============================================================================================
    // Base Methods
    // =============================================================================================

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trends_gallery, container, false);

        MesseFrankfurtApp app = getFairApp();
        // Without the app object nothing is looked up. mRecyclerView then stays null, so
        // createScreenShot returns null and sharing does nothing.
        if (app != null) {
            mRecyclerView = rootView.findViewById(R.id.imageList);
            // Three images per row.
            GridLayoutManager layoutManager = new GridLayoutManager(app, 3);
            mRecyclerView.setLayoutManager(layoutManager);

            mPlaceholder = rootView.findViewById(R.id.placeholder);
            final int textColor = getHighlightColor();

            mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
            mPlaceholderImage.setColorFilter(textColor);

            mPlaceholderTitle = rootView.findViewById(R.id.placeholderTitle);
            mPlaceholderTitle.setTextColor(textColor);
            mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
            mPlaceholderSubTitle.setTextColor(textColor);

            // A null image list shows the placeholder, while an empty non-null list produces an
            // empty grid.
            if (mCategory != null && mCategory.getImages() != null) {
                mAdapter = new TrendsGalleryAdapter(getActivity(), mCategory.getImages(), mTrendsLoader, this);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mPlaceholder.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    // =============================================================================================
    // Public Methods
    // =============================================================================================

    public void setCategory(Trends.Category parent, Trends.Category category, TrendLoader TrendsLoader) {
        // Only stores the values, so it must be called before onCreateView reads them.
        this.mParentCategory = parent;
        this.mCategory = category;
        this.mTrendsLoader = TrendsLoader;
    }

    public Trends.Category getCategory() {
        return mCategory;
    }

    public Trends.Category getParentCategory() {
        return mParentCategory;
    }

    // =============================================================================================
    // Overriding Base Methods
    // =============================================================================================

    @Override
    public void onResume() {
        super.onResume();

        // The share menu is offered only when the category has an image list; this is re-evaluated
        // on every resume.
        if (mCategory != null && mCategory.getImages() != null) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
        // Tinting runs after inflation so the share icon just added is included.
        super.onCreateOptionsMenu(menu, inflater);
        // Tint the icons
        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.options_share_trends) {
            Bitmap screenShot = createScreenShot();
            if (screenShot != null && mCategory != null) {
                // The file name is the hash code of the title image string, for example a hash of
                // -12345 gives "-12345.jpeg", so the same title image always writes to the same
                // file.
                File file = saveImage(screenShot, mCategory.getTitleImage().hashCode() + ".jpeg");
                if (file != null && file.exists()) {
                    shareImage(file);
                } else {
                    // Shown when saving returns no file or the file does not exist.
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Always defers to the base class, including after handling share.
        return super.onOptionsItemSelected(item);
    }

    private Bitmap createScreenShot() {
        if (mRecyclerView != null) {
            // The drawing cache is turned on only for the capture and turned off again right after
            // the bitmap is created.
            mRecyclerView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(mRecyclerView.getDrawingCache());
            mRecyclerView.setDrawingCacheEnabled(false);
            return bitmap;
        }
        return null;
    }

    private File saveImage(Bitmap bitmap, String fileName) {
        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            File file = fairApp.createTrendsFile(fileName);
            FileOutputStream out = null;
            try {
                // Opens the file without append so an earlier snapshot with the same name is
                // replaced; JPEG quality is 100.
                out = new FileOutputStream(file, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the stream is closed quietly and the method returns null.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    private void shareImage(File file) {
        Context context = getContext();
        if (context != null) {
            // Other apps receive a file provider content URI for the file instead of its path.
            final Uri screenshotUri = FileUtils.getFileProviderUri(getContext(), file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

            // The chooser starts only when some activity can handle the send; otherwise nothing
            // happens.
            if (MesseFrankfurtApp.isIntentAvailable(context, intent)) {
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        }
    }


    // =============================================================================================
    // Interface Implementations
    // =============================================================================================

    @Override
    public void onListContentClick(IListContent content) {
        MesseFrankfurtApp app = getFairApp();
        // Only image taps are handled, and the adapter, category and app object must all exist.
        if (content instanceof Trends.Image && mAdapter != null &&
                mCategory != null && app != null) {

            SlideShowDialogFragment fragment = SlideShowDialogFragment.newInstace();
            // The slideshow starts at the adapter's position of the tapped image within the full
            // category image list.
            fragment.setImages(mCategory.getImages(), mAdapter.getItemPosition(content),
                    mTrendsLoader, app);
            // Shown as a dialog through the activity's fragment manager with the tag "slideShow".
            fragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "slideShow");
        }
    }

    @Override
    public void onListContentClick(String title, String document, IListContent content) {
        // NOTE: No sub-categories here
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Falls back to an empty title when no category has been set.
        return mCategory != null ? mCategory.getTitle() : "";
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}
