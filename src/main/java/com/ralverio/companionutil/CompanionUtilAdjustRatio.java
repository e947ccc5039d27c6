/*
 * Computes, once per process, a scale ratio from the device's smallest screen width. A reference
 * font size is interpolated along a phone line (320→10, 600→16) or, from 600dp up, a tablet line
 * (600→8.5, 1024→14.5), then divided by 10. initialize must run before getInstance returns
 * anything but null, and later initialize calls keep the first instance. Density and scaled
 * density are captured from the same context.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class CompanionUtilAdjustRatio {

    private static final String TAG = "CompanionUtilAdjustRatio";
    /** スマートフォンの基準幅1 */
    private static final float SMART_WIDTH1 = 320f;
    /** スマートフォンの基準幅2 */
    private static final float SMART_WIDTH2 = 600f;
    /** スマートフォンの基準幅1でのフォントサイズ */
    private static final float SMART_FONT_SIZE1 = 10.0f;
    /** スマートフォンの基準幅2でのフォントサイズ */
    private static final float SMART_FONT_SIZE2 = 16.0f;
    /** タブレッドの基準幅1 */
    private static final float TABLET_WIDTH1 = 600f;
    /** タブレッドの基準幅2 */
    private static final float TABLET_WIDTH2 = 1024f;
    /** タブレッドの基準幅1でのフォントサイズ */
    private static final float TABLET_FONT_SIZE1 = 8.5f;
    /** タブレッドの基準幅2でのフォントサイズ */
    private static final float TABLET_FONT_SIZE2 = 14.5f;
    /** Configuration.smallestScreenWidthDpの基準値 */
    private static final int TABLET_SMALLEST_SCREEN_WIDTH_DP = 600;
    /** フォントサイズの基準値 */
    private static final float FONTSIZE_CONSTANT = 10.0f;

    private static CompanionUtilAdjustRatio mInstance;
    private final float mDensity;
    private final float mScaleDensity;
    /**
     * Static yet assigned in the constructor; since only one instance is built, it holds the value
     * from the first initialize.
     */
    private static float mRatio;

    private CompanionUtilAdjustRatio(final Context context){
        this.mDensity = context.getResources().getDisplayMetrics().density;
        this.mScaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mRatio = getFont(context) / FONTSIZE_CONSTANT;
    }

    public static synchronized void initialize(final Context context) {
        CompanionUtilLogUtil.v(TAG, "### initialize ####");
        // synchronized plus this null check builds at most one instance even when threads race.
        if (mInstance == null) {
            CompanionUtilLogUtil.v(TAG, "### initialize new ####");
            mInstance = new CompanionUtilAdjustRatio(context);
        }
    }

    public static synchronized CompanionUtilAdjustRatio getInstance(){
        CompanionUtilLogUtil.v(TAG, "### getInstance ####");
        return mInstance;
    }

    public float getRatio() {
        return mRatio;
    }

    public float getDensity() {
        return this.mDensity;
    }

    public float getScaleDensity() {
        return this.mScaleDensity;
    }

    /**
     * 端末にからタブレットの判断を行う。
     *
     * @param context 呼び出し元のコンテキスト
     * @return
     *     true   : 呼び出し元の端末はタブレット
     *     false  : 呼び出し元の端末はスマートフォン
     *
     */
    public static boolean isTablet(final Context context) {
        final int smallestScreenWidthDp =
                context.getResources().getConfiguration().smallestScreenWidthDp;
        // Widths of 600dp and wider count as a tablet.
        return smallestScreenWidthDp >= TABLET_SMALLEST_SCREEN_WIDTH_DP;
    }

    /**
     *
     * Adjust Ratioの判定に使用するフォントサイズを取得する。
     *
     * @param context Activityのコンテキスト。
     *
     * @return
     *      Adjust Ratioの判定に使用するフォントサイズ
     *
     */
    public static float getFont(final Context context) {
        final float smallestScreenWidthDp =
                context.getResources().getConfiguration().smallestScreenWidthDp;
        final float font;
        // Worked: a phone at 360dp gives 40*6/280+10 ≈ 10.86, ratio ≈ 1.086; a tablet at 800dp
        // gives 200*6/424+8.5 ≈ 11.33, ratio ≈ 1.133. The two lines do not meet, so 599dp gives
        // about 15.98 but 600dp gives 8.5, and widths outside each range extrapolate.
        if (isTablet(context)) {
            // タブレットの場合
            font = (smallestScreenWidthDp - TABLET_WIDTH1)
                    * (TABLET_FONT_SIZE2 - TABLET_FONT_SIZE1)
                    / (TABLET_WIDTH2 - TABLET_WIDTH1)
                    + TABLET_FONT_SIZE1;
        } else {
            // スマートフォンの場合
            font = (smallestScreenWidthDp - SMART_WIDTH1)
                    * (SMART_FONT_SIZE2 - SMART_FONT_SIZE1)
                    / (SMART_WIDTH2 - SMART_WIDTH1)
                    + SMART_FONT_SIZE1;
        }
        return font;
    }
}
