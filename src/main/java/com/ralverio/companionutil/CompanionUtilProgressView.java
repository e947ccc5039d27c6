/*
 * Animates four image slots in a row, each running the same loaded animation, staggered by
 * position. At the end of each run, a slot hides its image and picks a new random shape. The pick
 * is retried while the four current shapes form an excluded combination. The slot then starts
 * again. The slot at index 0 sets the shared base start time, so the four slots stay staggered
 * from cycle to cycle. Callers drive the cycle with onStart, onStop, onDestroy and initialize.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompanionUtilProgressView extends LinearLayout {
	/**
	 * Per-slot stagger step: positions 0, 1, 2 and 3 start 0, 200, 400 and 600 ms after the shared
	 * base time.
	 */
	private static final long ANIMATION_START_DELAY = 200L;
	/**
	 * Maximum number of random shapes tried per cycle before the slot keeps its previous shape.
	 */
	private static final int PATTERN_CHECK_LIMIT = 7;
	
	/**
	 * Per-slot state: the image view, its current shape id, its loaded Animation and its timing.
	 */
	private static class AnimationData {
		private long mStartOffset = 0L;
		private long mStartTime = 0L;
		private CompanionUtilProgressImageView mImageView = null;
		private Animation mAnimation;
		/**
		 * Set by initialize so that the next end of the animation keeps the initial shape instead
		 * of a random one.
		 */
		private boolean mIsFirstDraw = false;
		private int mImageResourceId;
		/**
		 * Alpha as read at construction; restored at every animation start because onAnimationEnd
		 * sets alpha to 0.
		 */
		private final float mAlpha;
		
		public AnimationData(int position, CompanionUtilProgressImageView imageView) {
			mImageView = imageView;
			mStartOffset = position * ANIMATION_START_DELAY; 
			mAlpha = mImageView.getAlpha();
			
			initialize();
		}
		
		/**
		 * Resets the slot to the view's initial image and records that id, so isValidPattern sees
		 * the shape actually on screen.
		 */
		public void initialize() {
			mImageResourceId = mImageView.getInitialImageResourceId();
			mImageView.setInitialImageResource();
			mIsFirstDraw = true;
		}
		/**
		 * Requires mAnimation to have been loaded by onStart; after stopAnimation it is null.
		 */
		public void startAnimation() {
			mAnimation.setStartTime(mStartTime);
			mImageView.setAnimation(mAnimation);
		}
		/**
		 * The offset is added to a base time shared by all slots, so each slot keeps its delay
		 * relative to slot 0.
		 */
		public void setNextAnimationStartTime(long currentAnimationTime) {
			mStartTime = currentAnimationTime + mStartOffset;
		}
		public void stopAnimation() {
			if (mAnimation != null) {
				mAnimation.setAnimationListener(null);
				mAnimation.cancel();
				mAnimation = null;
			}
		}
	}
	
	/**
	 * In an exclusion row, a slot with this value matches any shape.
	 */
	protected final static int EXCLUSION_PATTERN_WILDCARD = -1;
	
	/**
	 * Field initializers run after the LinearLayout constructor, so getContext() is already
	 * available to R_drawable here.
	 */
	private final int[] IMAGE_ID_LIST = {
		R_drawable("companionutil_drawable_progress_triangle"),
		R_drawable("companionutil_drawable_progress_circle"),
		R_drawable("companionutil_drawable_progress_cross"),
		R_drawable("companionutil_drawable_progress_square")
	};

	/**
	 * Row k matches when every slot except k shows a cross. Together the rows exclude any state
	 * with three or four crosses among the four slots.
	 */
	private final int EXCLUSION_PATTERN[][] = {
		{ EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross")              },
		{ R_drawable("companionutil_drawable_progress_cross"),              EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross")              },
		{ R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross"),              EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross")              },
		{ R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross"),              R_drawable("companionutil_drawable_progress_cross"),              EXCLUSION_PATTERN_WILDCARD                   },
	};

	/**
	 * The order is the slot order: index 0 leads the timing, and isValidPattern reads indices 0 to
	 * 3.
	 */
	private final List<AnimationData> mAnimationData = new ArrayList<AnimationData>();
	
	public CompanionUtilProgressView(Context context) {
		super(context);
		constructorInternal(context);
	}

	public CompanionUtilProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructorInternal(context);
	}

	public CompanionUtilProgressView(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constructorInternal(context);
	}

	/**
	 * Inflates with this view as root, so the slots become children of this layout; subclasses may
	 * override it together with the two getters below.
	 */
	protected View layoutInflate(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(
			R_layout("companionutil_layout_progress_view"), this);
	}
	
	protected int[] getImageIdList() {
		return IMAGE_ID_LIST;
	}
	
	protected int[][] getExclusionPattern() {
		return EXCLUSION_PATTERN;
	}
	
	private void constructorInternal(Context context) {
		// In the layout editor no children or slot data are created, so onStart and onStop loop
		// over an empty list.
		if (isInEditMode()) {
			return;
		}

		final View view = layoutInflate(context);

		// Positions 0 to 3 give the start offsets; exactly four entries are needed because
		// isValidPattern indexes 0 to 3.
		mAnimationData.add(new AnimationData(0, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview1"))));
		mAnimationData.add(new AnimationData(1, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview2"))));
		mAnimationData.add(new AnimationData(2, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview3"))));
		mAnimationData.add(new AnimationData(3, (CompanionUtilProgressImageView)view.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview4"))));
	}
	
	public void onStart() {
		for (final AnimationData animationData : mAnimationData) {
			final Animation animation = 
					AnimationUtils.loadAnimation(animationData.mImageView.getContext(),
								R_anim("companionutil_anim_progress"));
			
			animationData.mAnimation = animation;
			// The offset staggers only the first run; later runs are staggered through
			// setStartTime, and the offset is reset to 0 below.
			animationData.mAnimation.setStartOffset(animationData.mStartOffset);
			animationData.mAnimation.setAnimationListener(
					new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							animationData.mImageView.setAlpha(animationData.mAlpha);
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							if (animation.hasEnded()) {
								return;
							}
							
							animationData.mImageView.setAlpha(0.0f);
							
							// The previous shape is kept so it can be restored when no valid pick
							// is found, or on the first end after initialize.
							final int before = animationData.mImageResourceId;
							
							Random rand = new Random();
							
							int[] imageIds = getImageIdList();
							
							int i;
							// The candidate is written into the slot before the check because
							// isValidPattern reads every slot's current id.
							for (i = 0; i < PATTERN_CHECK_LIMIT; i++) {
								animationData.mImageResourceId = imageIds[rand.nextInt(imageIds.length)];
								if (isValidPattern()) {
									break;
								}
							}
							
							if (i >= PATTERN_CHECK_LIMIT) {
								animationData.mImageResourceId = before; 
							}
							// Even a valid random pick is discarded on the first end after
							// initialize, so the initial image shows for one more cycle.
							if (animationData.mIsFirstDraw) {
								animationData.mImageResourceId = before; 
								animationData.mIsFirstDraw = false;
							}
							
							animationData.mImageView.setImageResource(animationData.mImageResourceId);
							animationData.mAnimation.setStartOffset(0);
							
							// Only slot 0's end resets the base time for every slot. For example,
							// an end at 1000 ms gives start times of 1000, 1200, 1400 and 1600 ms.
							if (animationData == mAnimationData.get(0)) {
								final long currentAnimationTime = AnimationUtils.currentAnimationTimeMillis();
								for (AnimationData data : mAnimationData) {
									data.setNextAnimationStartTime(currentAnimationTime);
								}
							}
							animationData.startAnimation();
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					}
				);
			animationData.startAnimation();
		}
    }

	/**
	 * The listener is cleared before cancel, so an end callback from cancel cannot pick a new
	 * shape and restart. onStart must run again to reload the animations.
	 */
	public void onStop() {
		for (AnimationData data : mAnimationData) {
			data.stopAnimation();
		}
	}
	
	public void onDestroy() {
        setVisibility(INVISIBLE);
        onStop();
	}
	
	/**
	 * The next animation end of each slot then keeps this initial image.
	 */
	public void initialize() {
		for (int i = 0; i < mAnimationData.size(); i++) {
			mAnimationData.get(i).initialize();
		}
	}

	// Returns false when the current images match one of the exclusion patterns.
	private boolean isValidPattern() {
		int[] pattern = { 
			mAnimationData.get(0).mImageResourceId,
			mAnimationData.get(1).mImageResourceId,
			mAnimationData.get(2).mImageResourceId,
			mAnimationData.get(3).mImageResourceId
		};
		// A row matches only if the inner loop reaches the end without a mismatch. A break on the
		// first differing non-wildcard slot leaves i below the length.
		for (int exclusionRow[] : getExclusionPattern()) {
			int i;
			for (i = 0; i < pattern.length; i++) {
				if (!(
					(exclusionRow[i] == EXCLUSION_PATTERN_WILDCARD) ||
					(exclusionRow[i] == pattern[i])
				)) {
					break;
				}
			}
			if (i >= pattern.length) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * These helpers look up ids at runtime by type and name through
	 * CompanionUtilResource.getResourceId.
	 */
	private int R_anim(String name) {
		return CompanionUtilResource.getResourceId(getContext(), "anim", name);
	}
	private int R_id(String name) {
		return CompanionUtilResource.getResourceId(getContext(), "id", name);
	}
	protected int R_drawable(String name) {
		return CompanionUtilResource.getResourceId(getContext(), "drawable", name);
	}
	protected int R_layout(String name) {
		return CompanionUtilResource.getResourceId(getContext(), "layout", name);
	}
}
