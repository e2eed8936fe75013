/*
 * Replaces each URLSpan in a TextView's spannable text with a subclass. When the given activity is
 * a MainActivity, a click on that span opens the link through MainActivity.openLink; otherwise it
 * falls back to normal URLSpan handling.
 */
package com.misalia.messefrankfurt.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class LinkTransformationMethod implements TransformationMethod {

    private Activity mActivitiy;

    public LinkTransformationMethod(Activity pActivity) {
        mActivitiy = pActivity;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (!(view instanceof TextView)) {
            return source;
        }

        Spannable spannable;
        TextView textView = ((TextView) view);
        // The spans are rewritten on the view's current text, not on source. Views without
        // spannable text get source back unchanged.
        if (textView.getText() == null || !(textView.getText() instanceof Spannable)) {
            return source;
        } else {
            spannable = (Spannable) textView.getText();
        }

        URLSpan[] urlSpans = spannable.getSpans(0, textView.length(), URLSpan.class);
        int length = urlSpans.length - 1;
        // Each span is removed and replaced over the same range and with the same URL, so only the
        // click handling changes.
        for (int i = length; i >= 0; i--) {
            URLSpan urlSpan = urlSpans[i];
            int spanStart = spannable.getSpanStart(urlSpan);
            int spanEnd = spannable.getSpanEnd(urlSpan);
            String url = urlSpan.getURL();

            spannable.removeSpan(urlSpan);

            spannable.setSpan(new CustomTabsURLSpan(url), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

    }

    private class CustomTabsURLSpan extends URLSpan {

        public CustomTabsURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View view) {
            String url = getURL();
            if (mActivitiy instanceof MainActivity) {
                ((MainActivity) mActivitiy).openLink(url, null);
            } else {
                super.onClick(view);
            }
        }
    }
}
