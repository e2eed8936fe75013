/*
 * Shows one tutorial message in a bottom-sheet dialog, styled from three argument keys: the text,
 * its color and the background color. onCreateDialog applies the style before the base dialog is
 * built. onCreateView then inflates the layout, wires the close icon to onClick and fills the
 * views from the arguments. If the arguments are missing, or FairTextUtils formats the text to
 * null, the sheet is dismissed at once. Every dismissal reaches onDismiss, which forwards to the
 * optional listener.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

public class TutorialBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public static final String TAG = "tutorial_dialog_fragment";

    public static final String TUTORIAL_TEXT = "tutorial_text";
    public static final String TUTORIAL_TEXT_COLOR = "tutorial_text_color";
    public static final String TUTORIAL_BACK_COLOR = "tutorial_back_color";

    private LinearLayout mBackground;
    private ImageView mCloseButton;
    private TextView mDescription;

    private OnTutorialDismissListener mDismissListener;

    public static TutorialBottomSheetFragment newInstance() {
        return new TutorialBottomSheetFragment();
    }

    public TutorialBottomSheetFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle has to come before super.onCreateDialog, because the base class reads the theme
        // when it builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tutorial_fragment, container, false);

        mBackground = (LinearLayout) view.findViewById(R.id.tutorial_background);
        mCloseButton = (ImageView) view.findViewById(R.id.tutorial_close);
        mCloseButton.setOnClickListener(this);
        mDescription = (TextView) view.findViewById(R.id.tutorial_text);

        Bundle arguments = getArguments();
        if(arguments != null) {
            String text = arguments.getString(TUTORIAL_TEXT);
            // getInt returns 0 for an absent color key, which is a fully transparent color.
            int textColor = arguments.getInt(TUTORIAL_TEXT_COLOR);
            int backColor = arguments.getInt(TUTORIAL_BACK_COLOR);

            mBackground.setBackgroundColor(backColor);
            TintUtils.tintImage(mCloseButton, textColor);

            CharSequence tutorialText = FairTextUtils.formatTutorialText(text);
            // A null formatted text hides the description and dismisses the sheet, so no empty
            // sheet is shown.
            if(tutorialText != null) {
                mDescription.setTextColor(textColor);
                mDescription.setText(tutorialText);
            } else {
                mDescription.setVisibility(View.INVISIBLE);
                dismiss();
            }

        } else {
            dismiss();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v == mCloseButton) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is called after the base dismissal handling and only if one was set.
        if(mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnTutorialDismissListener(OnTutorialDismissListener listener) {
        this.mDismissListener = listener;
    }

    public interface OnTutorialDismissListener {
        void onDismiss();
    }

}
