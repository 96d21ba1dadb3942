package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the segmented-button library's group, which no registry here serves: a row of the
 * segments that the layout puts in it. A tap on a segment, or setPosition, moves the position and
 * tells the listener; the chosen segment is shown selected.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangedListener listener;
    private int position = 0;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int segment = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setPosition(segment, true);
                }
            });
        }
        showPosition();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    /** Moves to the segment; the listener hears of a change. There is no animation to skip. */
    public void setPosition(int position, boolean animate) {
        if (position == this.position) {
            return;
        }
        this.position = position;
        showPosition();
        if (listener != null) {
            listener.onPositionChanged(position);
        }
    }

    private void showPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
