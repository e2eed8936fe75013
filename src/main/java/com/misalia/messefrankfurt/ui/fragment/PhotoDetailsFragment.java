/*
 * Shows one image file full-size in a sub-screen. newInstance stores the file's path and the
 * item's display title in the fragment arguments. onCreateView resolves the path to a file and
 * loads it with Glide, and getTitle reads the title back from the same arguments.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;

/**
 * Shows one photo taken for an item, fitted to the screen, with the item's title as the title.
 */
public class PhotoDetailsFragment extends AbstractBaseFragment {

    private static final String KEY_PATH = "path";
    private static final String KEY_NAME = "name";

    /**
     * Putting the values in the arguments, not in fields, lets them survive when the framework
     * re-creates the fragment.
     */
    public static PhotoDetailsFragment newInstance(IListContent listContent, String path) {
        PhotoDetailsFragment fragment = new PhotoDetailsFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        // The title is copied when the fragment is made, so later changes to the item are not
        // shown.
        args.putString(KEY_NAME, listContent.getDisplayTitle());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must itself be an ImageView for this cast to work.
        ImageView view = (ImageView) inflater.inflate(R.layout.fragment_trends_image_fullscreen, container, false);

        // The path may be absolute or relative to the data directory; with no arguments, or no
        // such file, nothing is loaded and the image stays empty.
        File file = FileUtils.getImageFile(getContext(), getArguments() != null ? getArguments().getString(KEY_PATH) : null);
        if (file != null) {
            // Glide.with(this) ties the load to this fragment's lifecycle.
            Glide.with(this).load(file).into(view);
        }

        return view;
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        return getArguments() != null ? getArguments().getString(KEY_NAME) : null;
    }
}
