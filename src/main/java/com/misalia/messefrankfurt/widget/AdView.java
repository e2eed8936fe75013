package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ixridor.sdk.pub.views.AdInline;

/**
 * The app's banner view. It adds nothing to the SDK's inline view; the layouts and
 * AbstractAdFragment name it so that the SDK type stays out of them.
 */
public class AdView extends AdInline {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
