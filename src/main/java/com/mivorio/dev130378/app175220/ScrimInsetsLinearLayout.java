/*
 * LinearLayout that stores the insets given to fitSystemWindows and paints the insetForeground
 * drawable over the top, bottom, left and right inset bands once its children have drawn. It
 * reuses the attributes declared for ScrimInsetsFrameLayout. Drawing stays disabled until insets
 * arrive and a drawable exists. The drawable is registered as a callback target only while the
 * view is attached to a window.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Listener for insets changes.
	 */
	public interface OnInsetsCallback {

	}

	private OnInsetsCallback insetsCallback;
	private Drawable scrimDrawable;

	private Rect lastInsets;

	/**
	 * One Rect is reused for all four bands, so no allocation happens while drawing.
	 */
	private Rect tempRect = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Reads the attribute from the ScrimInsetsFrameLayout styleable, and drawing stays off until
	 * insets come in.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				com.mivorio.dev130378.app175220.R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}
		scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();

		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The scrim is painted after the children, over them.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (lastInsets != null && scrimDrawable != null) {
			// Example: a 720 x 1280 view with insets top 48 and bottom 96 gives bands top 0..48,
			// bottom 1184..1280, and sides 48..1184, so the corners are covered once.
			int sc = canvas.save();
			// Shifting by the scroll offset pins the bands to the visible edges of scrolled
			// content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, lastInsets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Bottom
			tempRect.set(0, height - lastInsets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Left
			tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Right
			tempRect.set(width - lastInsets.right, lastInsets.top, width, height
					- lastInsets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied for later use in draw. Returning true consumes them, so children
		// do not get them.
		lastInsets = new Rect(insets);
		setWillNotDraw(!(scrimDrawable != null));
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsLinearLayout.this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets the drawable invalidate this view when it changes; detaching
			// clears it so the drawable no longer refers to the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	/**
	 * Sets a {@link OnInsetsCallback} to monitor the insets applied to this view.
	 */
	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
}
