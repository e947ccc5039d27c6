/*
 * An ImageView that rescales its XML size, margins and padding by the shared adjust ratio. The
 * constructor reads the raw values once, and resize reapplies them on attach and before every
 * draw. Both steps are skipped in the layout editor or before CompanionUtilAdjustRatio.initialize
 * has run.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *
 * ImageViewのAdjust Ratioによるサイズ変更を行う。
 *
 */
@SuppressLint("AppCompatCustomView")
public class CompanionUtilAdjustImageView extends ImageView {

    private static final String TAG = "CompanionUtilAdjustImageView";
    /**
     * This is initialized before the constructor body runs, so initAttribute can already use it.
     */
    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

    public CompanionUtilAdjustImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initAttribute(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        this.resize();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        CompanionUtilLogUtil.d(TAG, "### onDraw ###");
        // Resize runs before drawing, and its unchanged-value checks keep repeated draws from
        // requesting layout again.
        this.resize();
        super.onDraw(canvas);
    }


    private void resize() {
        if (this.isInEditMode() || !this.isReady()) {
            return;
        }
        this.mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());
        this.mAdjustUtil.setLayoutParams();
        this.mAdjustUtil.setPadding();

    }

    private void initAttribute(final Context context, final AttributeSet attr) {
        if (this.isInEditMode() || !this.isReady()) {
            return;
        }
        this.mAdjustUtil.initAttribute(attr);
    }

    private boolean isReady() {
        // getInstance returns null until initialize has run.
        if (this.mAdjustUtil == null || CompanionUtilAdjustRatio.getInstance() == null) {
            return false;
        }
        return true;
    }
}
