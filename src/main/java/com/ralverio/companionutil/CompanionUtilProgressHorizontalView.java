/*
 * Supplies the horizontal progress layout, a list of four shape drawables and an exclusion table
 * to the CompanionUtilProgressView base through three overridden hooks.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class CompanionUtilProgressHorizontalView extends CompanionUtilProgressView {
    /**
     * Four drawable ids in a fixed order: triangle, circle, cross, square, following their
     * resource names.
     */
    private final int[] IMAGE_ID_LIST = new int[] {
        R_drawable("companionutil_drawable_progress_triangle_s"),
        R_drawable("companionutil_drawable_progress_circle_s"),
        R_drawable("companionutil_drawable_progress_cross_s"),
        R_drawable("companionutil_drawable_progress_square_s") };
    /**
     * A 4×4 table: row i holds EXCLUSION_PATTERN_WILDCARD in column i and the cross drawable in
     * the other three columns.
     */
    private final int[][] EXCLUSION_PATTERN = {
            { EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s") },
            { R_drawable("companionutil_drawable_progress_cross_s"),
                    EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s") },
            { R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s"),
                    EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross_s") },
            { R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s"),
                    R_drawable("companionutil_drawable_progress_cross_s"),
                    EXCLUSION_PATTERN_WILDCARD } };

    public CompanionUtilProgressHorizontalView(final Context context) {
        super(context);
    }

    public CompanionUtilProgressHorizontalView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CompanionUtilProgressHorizontalView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View layoutInflate(final Context context) {
        // Inflates with this view as the root, so the layout's views are added as its children.
        return LayoutInflater.from(context).inflate(R_layout("companionutil_layout_progress_horizontal_view"), this);
    }

    @Override
    protected final int[] getImageIdList() {
        // Returns the field itself, so any change a caller makes shows up in every later call.
        return IMAGE_ID_LIST;
    }

    @Override
    protected int[][] getExclusionPattern() {
        return EXCLUSION_PATTERN;
    }

}
