package com.velnenor.android.hostapp.sbh56.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A CardView that, before Lollipop, offsets its margins by its shadow padding
 * so the card itself lines up with its layout margins.
 */
public class NoPaddingLeftRightPreLollipopCardView extends CardView {

    public NoPaddingLeftRightPreLollipopCardView(final Context context) {
        super(context);
        init();
    }

    public NoPaddingLeftRightPreLollipopCardView(final Context context,
                                                 final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoPaddingLeftRightPreLollipopCardView(final Context context,
                                                 final AttributeSet attrs,
                                                 final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Pre-Lollipop: no extra corner padding, shadow padding applied consistently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setPreventCornerOverlap(false);
            // Compat padding makes the padding include the shadow, which the margin offset in
            // setLayoutParams relies on.
            setUseCompatPadding(true);
        }
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        // Pre-Lollipop: shrink the margins by the shadow padding (padding minus content padding).
        // Params already set on this view were shrunk when they were set, so they are not shrunk
        // again when handed back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && params instanceof ViewGroup.MarginLayoutParams
                && params != getLayoutParams()) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
            // Shadow inset is padding minus content padding; e.g. padding 10 and content padding 4
            // shrink a 16 margin to 10.
            lp.leftMargin -= getPaddingLeft() - getContentPaddingLeft();
            lp.rightMargin -= getPaddingRight() - getContentPaddingRight();
            lp.bottomMargin -= getPaddingBottom() - getContentPaddingBottom();
            lp.topMargin -= getPaddingTop() - getContentPaddingTop();
        }
        // Runs after the margin change so the parent lays out using the reduced margins.
        super.setLayoutParams(params);
    }
}
