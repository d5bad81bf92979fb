/*
 * Stand-in for com.warnyul.android.widget.FastVideoView, which no registry here serves.
 * It is a plain android.widget.VideoView, which does the playback; only the view constructors
 * that layout inflation calls are given.
 */
package com.warnyul.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FastVideoView extends VideoView {

    public FastVideoView(Context context) {
        super(context);
    }

    public FastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
