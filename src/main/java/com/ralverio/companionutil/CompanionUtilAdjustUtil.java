/*
 * Holds one view's XML size, margin and padding values, converted to pixels, and reapplies them
 * multiplied by a ratio. initAttribute must run first to read the attributes, and setRatio sets
 * the multiplier (1.0 by default). setLayoutParams and setPadding then write the scaled values to
 * the view, skipping the write when nothing changed. getAttrPx turns an attribute string into
 * pixels by its unit suffix or resource reference, and the static helpers read the default
 * display's rotation and pixel size.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CompanionUtilAdjustUtil {

    public static final String NAME_SPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    private float mRatio = 1.0f;
    private float mDensity;
    private float mScaleDensity;
    private float mHeight;
    private float mWidth;
    private float mMarginRight;
    private float mMarginLeft;
    private float mMarginTop;
    private float mMarginBottom;
    private float mPaddingLeft;
    private float mPaddingRight;
    private float mPaddingTop;
    private float mPaddingBottom;
    /**
     * These hold the last padding passed to the view. Because they start at 0, setPadding skips
     * the first call when every target is also 0, leaving the view's own padding as is.
     */
    private int mRatioPaddingLeft;
    private int mRatioPaddingTop;
    private int mRatioPaddingRight;
    private int mRatioPaddingBottom;
    private View mView;

    public CompanionUtilAdjustUtil(final View view) {
        this.mView = view;
        this.mDensity = this.mView.getResources().getDisplayMetrics().density;
        this.mScaleDensity = this.mView.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setRatio(final float ratio) {
        this.mRatio = ratio;
    }

    public int applyRatio(final float value) {
        // Truncates toward zero: 100px at ratio 1.086 gives 108, and 0 stays 0.
        return (int) (value * this.mRatio);
    }

    public void setLayoutParams() {
        // The view's params must be MarginLayoutParams, or this cast throws.
        final ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) this.mView.getLayoutParams();
        // Only positive sizes are scaled. Zero and negative values such as MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) pass through unchanged.
        final int height = layoutParams.height;
        // The prior size is kept to detect whether the scaled size differs from what the view
        // already has.
        final int width = layoutParams.width;
        if (this.mHeight > 0) {
            layoutParams.height = this.applyRatio(this.mHeight);
        } else {
            layoutParams.height = (int) this.mHeight;
        }
        if (this.mWidth > 0) {
            layoutParams.width = this.applyRatio(this.mWidth);
        } else {
            layoutParams.width = (int) this.mWidth;
        }
        // If the size and the margins already equal the scaled targets, nothing is applied, so
        // repeated calls from onDraw request no new layout.
        if (layoutParams.height == height && layoutParams.width == width
                && layoutParams.leftMargin == this.applyRatio(this.mMarginLeft)
                && layoutParams.rightMargin == this.applyRatio(this.mMarginRight)
                && layoutParams.topMargin == this.applyRatio(this.mMarginTop)
                && layoutParams.bottomMargin == this.applyRatio(this.mMarginBottom)) {
            // 既に設定済の場合は、処理しない
            return;
        }
        layoutParams.leftMargin = this.applyRatio(this.mMarginLeft);
        layoutParams.rightMargin = this.applyRatio(this.mMarginRight);
        layoutParams.topMargin = this.applyRatio(this.mMarginTop);
        layoutParams.bottomMargin = this.applyRatio(this.mMarginBottom);
        // Reassigning the params makes the view request a new layout.
        this.mView.setLayoutParams(layoutParams);
    }

    public float getDensity() {
        return this.mDensity;
    }

    public void setPadding() {
        // This compares against the cached values, not the view's current padding, so padding
        // changed elsewhere is not restored until a target changes.
        if (this.mRatioPaddingLeft == this.applyRatio(this.mPaddingLeft)
                && this.mRatioPaddingTop == this.applyRatio(this.mPaddingTop)
                && this.mRatioPaddingRight == this.applyRatio(this.mPaddingRight)
                && this.mRatioPaddingBottom == this.applyRatio(this.mPaddingBottom)) {
            // 既に設定済の場合は、処理しない
            return;
        }
        this.mRatioPaddingLeft = this.applyRatio(this.mPaddingLeft);
        this.mRatioPaddingTop = this.applyRatio(this.mPaddingTop);
        this.mRatioPaddingRight = this.applyRatio(this.mPaddingRight);
        this.mRatioPaddingBottom = this.applyRatio(this.mPaddingBottom);

        this.mView.setPadding(this.applyRatio(this.mPaddingLeft),
                this.applyRatio(this.mPaddingTop),
                this.applyRatio(this.mPaddingRight),
                this.applyRatio(this.mPaddingBottom));
    }

    public float getAndroidAttrPx(final String attrName,
                                  final AttributeSet attrs) {
        return this.getAttrPx(NAME_SPACE_ANDROID, attrName, attrs);
    }

    public float getUserAttrPx(final String attrName,
                               final AttributeSet attrs) {
        return this.getAttrPx(null, attrName, attrs);
    }

    public float getAttrPx(final String nameSpace,
                           final String attrName,
                           final AttributeSet attrs) {
        final float value;
        // Attributeを取得
        final String attrValueStr = attrs.getAttributeValue(nameSpace, attrName);
        // An attribute absent from the XML reads as 0px.
        if (attrValueStr == null) {
            value = 0.0f;
        } else if (attrValueStr.startsWith("@")) {
            // A dimension resource reference, e.g. "@2131165184", is read through the resources.
            value = this.mView.getResources().getDimension(
                    attrs.getAttributeResourceValue(nameSpace, attrName, 0));
        } else if (attrValueStr.endsWith("px")) {
            // px形式
            value = Float.parseFloat(attrValueStr.replace("px", ""));
        } else if (attrValueStr.endsWith("pt")) {
            // Points are 1/72 inch and dp are 1/160 inch: 10pt at density 2 gives 10*2*160/72 ≈
            // 44.4px.
            value = Float.parseFloat(attrValueStr.replace("pt", ""))
                    * this.mDensity * 160f / 72f;
        } else if (attrValueStr.endsWith("dip")) {
            value = Float.parseFloat(attrValueStr.replace("dip", ""))
                    * this.mDensity;
        } else if (attrValueStr.endsWith("dp")) {
            // For example, 16dp at density 3 gives 48px.
            value = Float.parseFloat(attrValueStr.replace("dp", ""))
                    * this.mDensity;
        } else if (attrValueStr.endsWith("sp")) {
            // sp uses scaledDensity, which follows the user's font scale setting.
            value = Float.parseFloat(attrValueStr.replace("sp", ""))
                    * this.mScaleDensity;
        } else {
            // A bare number is taken as pixels; other text, such as a unit not listed here, throws
            // NumberFormatException.
            value = Float.parseFloat(attrValueStr);
        }
        return value;
    }

    public void initAttribute(final AttributeSet attrs) {

        // -------------------------------------
        // レイアウトに関する属性を取得する。
        // -------------------------------------
        this.mHeight = this.getAndroidAttrPx("layout_height", attrs);
        this.mWidth = this.getAndroidAttrPx("layout_width", attrs);
        // Only the per-side margin and padding names are read, so values given through
        // layout_margin or padding stay 0 here.
        this.mMarginLeft = this.getAndroidAttrPx("layout_marginLeft", attrs);
        this.mMarginRight = this.getAndroidAttrPx("layout_marginRight", attrs);
        this.mMarginTop = this.getAndroidAttrPx("layout_marginTop", attrs);
        this.mMarginBottom = this.getAndroidAttrPx("layout_marginBottom", attrs);
        this.mPaddingLeft = this.getAndroidAttrPx("paddingLeft", attrs);
        this.mPaddingRight = this.getAndroidAttrPx("paddingRight", attrs);
        this.mPaddingTop = this.getAndroidAttrPx("paddingTop", attrs);
        this.mPaddingBottom = this.getAndroidAttrPx("paddingBottom", attrs);
    }

    public static Display getDisplay(final Context context) {
        final WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay is deprecated on newer APIs, hence the suppression.
        @SuppressWarnings("deprecation")
        final Display display = windowManager.getDefaultDisplay();
        return display;
    }

    public static boolean isLandscape(final Display display) {
        // Rotation is measured from the device's natural orientation, so a device that is
        // naturally landscape reports true when held in portrait.
        return (display.getRotation() == Surface.ROTATION_90)
                || (display.getRotation() == Surface.ROTATION_270);
    }

    public static float getDisplayWidth(final Context context) {
        return getDisplaySize(getDisplay(context)).x;
    }

    public static float getDisplayHeight(final Context context) {
        return getDisplaySize(getDisplay(context)).y;
    }

    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        // getSize fills the point with the display width and height in pixels.
        display.getSize(point);
        return point;
    }
}
