/*
 * An ImageView that records the resource id from its src layout attribute, so the image can later
 * be reset to it.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CompanionUtilProgressImageView extends ImageView {
	
	/**
	 * Stays 0 when the view is built from code or has no src attribute.
	 */
	private int mInitialResourceId = 0;

	public CompanionUtilProgressImageView(Context context) {
		super(context);
	}

	public CompanionUtilProgressImageView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		constructorInternal(attrs);
	}

	public CompanionUtilProgressImageView(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		constructorInternal(attrs);
	}

	private void constructorInternal(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("src")) {
				// A src value that is not a resource reference yields the default 0.
				mInitialResourceId = attrs.getAttributeResourceValue(i, 0);
			}
		}
	}

	public void setInitialImageResource() {
		// Uses resource id 0 if no src was recorded.
		setImageResource(mInitialResourceId);
	}

	public int getInitialImageResourceId() {
		return mInitialResourceId;
	}

}
