/*
 * Shows a sign-in browser screen and animates a loading image by rotating it in small steps on a
 * timer. A Handler message loop starts in onStart: each tick rotates and scales the image, then
 * posts the next tick, and onStop removes any pending tick. Layout, view and drawable ids are
 * looked up by name through CompanionUtilResource rather than the generated R class.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draratro.snei.np.android.sso.client.BrowserActivity;

import java.lang.ref.WeakReference;

/**
 * A browser activity implementation that shows a rotating progress image.
 */
public class CompanionUtilBrowserActivity extends BrowserActivity {
    private static final int MSG_PROGRESS_TIMER = 1;
    /**
     * Delay between animation ticks in milliseconds; at 40 ms and 12 degrees per tick, one full
     * turn takes 30 ticks, about 1.2 seconds.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Static and holding only a weak reference, so a queued tick message does not keep a destroyed
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilBrowserActivity> mActivity;

        private MyHandler(CompanionUtilBrowserActivity activity) {
            mActivity = new WeakReference<CompanionUtilBrowserActivity>(activity);
        }
        
        @Override
        public void  handleMessage(Message msg) {
            CompanionUtilBrowserActivity activity = mActivity.get();

            // The activity may already be collected or closing, in which case the tick is dropped
            // and the loop ends because nothing posts the next one.
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }
            
            switch (msg.what) {
            case MSG_PROGRESS_TIMER:
                activity.rotateProgressImage();
                break;
            default:
                break;
            }
        }
    }

    private Bitmap mLoadingBitmap;
    private float mDegree = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before updateView calls setContentView, so the layout is inflated with
        // it.
        this.setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
        CompanionUtilBaseActivity.setStatusBarColor(this, getWindow());
        
        updateView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Stops the loop while the screen is hidden; onStart starts it again.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clearing first means repeated onStart calls leave exactly one pending tick.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The overridden finish also drops the closing transition.
        finish();
    }

    private void updateView() {
        setContentView(R_layout("companionutil_layout_activity_signin_browser"));
    }

    /**
     * 'Cancel' button click.
     * @param v
     */
    public void onButtonCancelClick(View v) {
        // cancel
        finish();
    }

    /**
     * The bitmap is decoded once and cached, then each tick rotates it about its own centre and
     * stretches it to the view's size. For example, with a 100x100 bitmap in a 200x200 view at
     * mDegree 36, it rotates 36 degrees about (50, 50) and then scales by 2 on both axes. If the
     * view is missing, nothing is drawn but the next tick is still posted.
     */
    private void rotateProgressImage() {
        // for rotate.
        ImageView imageView = (ImageView) this.findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView == null) {
            // not found
        } else {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(),
                        R_drawable("companionutil_drawable_podracer_loading_blue"));
            }
            int loadingWidth = mLoadingBitmap.getWidth();
            int loadingHeight = mLoadingBitmap.getHeight();

            float width = imageView.getWidth();
            float height = imageView.getHeight();

            Matrix matrix = new Matrix();
            // Rotation is applied before scaling so the pivot is in bitmap coordinates; before
            // layout the view size is 0, which scales the image to nothing until the view is
            // measured.
            matrix.postRotate(mDegree, (float)loadingWidth / 2, (float)loadingHeight / 2);
            matrix.postScale(width / loadingWidth, height / loadingHeight);
            // The angle grows without wrapping; rotation repeats every 360 degrees, so no reset is
            // needed.
            mDegree += PROGRESS_ROTATE_DEGREE;

            // The image matrix only takes effect with the MATRIX scale type.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // continues the progress ...
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }
    
    @Override
    protected boolean isCancelTaskOnSecondResume() {
        return false;
    }

    /**
     * Resolves a resource id by type and name at runtime; the same pattern is used by R_id and
     * R_layout.
     */
    private int R_drawable(String name) {
        return CompanionUtilResource.getResourceId(this, "drawable", name);
    }

    private int R_id(String name) {
        return CompanionUtilResource.getResourceId(this, "id", name);
    }

    private int R_layout(String name) {
        return CompanionUtilResource.getResourceId(this, "layout", name);
    }

    @Override
    public void finish() {
        // Passing 0 for both animations closes the screen without a transition.
        super.finish();
        // Remove activity transition.
        overridePendingTransition(0, 0);
    }
}
