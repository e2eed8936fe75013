/*
 * Edits the note stored on a watch-list entry and lets the user share it as plain text.
 * newInstance stores the item's sync key, content type and title as arguments; onCreateView looks
 * the entry up in the favorite manager by key and type and puts its note into the editor. Each
 * edit updates the share icon's look, and the note is written back and that type's watch list
 * stored only when back is pressed. Delete clears the text before going back, so the saved note is
 * empty.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

public class NoteDetailsFragment extends AbstractBaseFragment implements TextWatcher {

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";

    private EditText mEditNote;
    /**
     * Null when no entry matches key and type; edits are then never saved and sharing is not
     * tracked.
     */
    private WatchListItem mWatchListItem;

    private String mId;
    private String mType;
    private String mName;

    private MenuItem mShareItem;

    public static NoteDetailsFragment newInstance(IListContent listContent) {

        NoteDetailsFragment fragment = new NoteDetailsFragment();

        Bundle args = new Bundle();
        args.putString(KEY_ID, listContent.getSyncKey());
        args.putString(KEY_TYPE, listContent.getContentType());
        args.putString(KEY_NAME, listContent.getDisplayTitle());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_note_details, container, false);

        mEditNote = view.findViewById(R.id.editNote);

        if (getArguments() != null) {
            mId = getArguments().getString(KEY_ID);
            mType = getArguments().getString(KEY_TYPE);
            mName = getArguments().getString(KEY_NAME);

            // Looked up by sync key and content type together.
            mWatchListItem = MesseFrankfurtApp.getFavoriteManager(getActivity()).getWatchListItem(mId, mType);
        }


        setHasOptionsMenu(true);


        if (mWatchListItem != null && mEditNote != null) {
            mEditNote.setText(mWatchListItem.getNote());
        }

        // Added after setText, so the initial fill does not trigger onTextChanged; the share
        // icon's first state is set in onCreateOptionsMenu instead.
        mEditNote.addTextChangedListener(this);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard(mEditNote);
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_menu, menu);
        inflater.inflate(R.menu.delete_menu, menu);
        TintUtils.tintAllIcons(menu, getPrimaryForeColor());

        // share_menu is inflated first, so index 0 is its first item.
        mShareItem = menu.getItem(0);

        if ((mEditNote != null) && (mEditNote.getText() != null)) {
            updateShareButtonStatus(mEditNote.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.options_delete) {
            // Text is cleared before going back, so a save of the editor content stores an empty
            // note.
            mEditNote.setText("");
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.options_share_trends) {
            shareNote();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {

        // The only place the note is saved; leaving any other way keeps the stored note unchanged.
        if (mWatchListItem != null && mEditNote != null) {
            mWatchListItem.setNote(mEditNote.getText().toString());
            MesseFrankfurtApp.getFavoriteManager(getActivity()).storeWatchList(mType);
        }


        return super.onBackPressed();
    }


    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.common_action_note);
    }


    private void shareNote() {
        // An empty note shows a retry toast instead of opening the share chooser.
        if (mEditNote != null && !TextUtils.isEmpty(mEditNote.getText())) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The shared text comes from the share_note format filled with the item title and the
            // note.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_note, mName, mEditNote.getText().toString()));
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
            trackAction();
        } else {
            Toast.makeText(getContext(), getString(R.string.share_error_retry), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do
    }

    /**
     * Both branches leave the item enabled; only the icon alpha differs, 100 for empty text and
     * 255 otherwise.
     */
    private void updateShareButtonStatus(String s) {
        if (mShareItem != null) {
            if (TextUtils.isEmpty(s)) {
                mShareItem.setEnabled(true);
                mShareItem.getIcon().setAlpha(100);
            } else {
                mShareItem.setEnabled(true);
                mShareItem.getIcon().setAlpha(255);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateShareButtonStatus(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Nothing to do
    }

    /**
     * Tracks the share only when the app, the content type and the watch-list entry are all
     * present.
     */
    private void trackAction() {
        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null && mType != null && mWatchListItem != null) {
            TrackingManager trackingManager = fairApp.getTrackingManager();
            if (trackingManager != null) {
                trackingManager.trackActionShare(mType, mWatchListItem, false);
            }
        }
    }
}
