/*
 * Checks four custom views one at a time under Robolectric. Each test builds its view against one
 * Activity that has been set up. It then drives the view by hand through measure, focus, detach or
 * draw, and asserts on the measured size, the focus state, the adapter or the drawn pixels. The
 * activity is the only state the tests share, and no test relies on another having run.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * Built and taken through setup once per test instance. Every view therefore has a live
	 * context, and a window to join when a test calls setContentView.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewTakesItsHeightFromTheWidthAndTheDrawable() {
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		// The width is exactly 300 and the height is capped at 1000. With a 200x100 drawable
		// matched on width, the height follows as 300 * 100 / 200 = 150, well under the cap.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewFitsAScrollingHeightUnderAParentItDoesNotFind() {
		// The parent id names a recycler that is not in this hierarchy, because the view is the
		// activity's only content. Even so, under an UNSPECIFIED height the test expects the
		// drawable's 2:1 ratio, 300 by 150, as in the test before.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height").addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.parentViewId, "@id/recycler").build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void scrollingTextViewStaysFocusedWhenFocusLeaves() {
		ScrollingTextView scrolling = new ScrollingTextView(activity);
		TextView other = new TextView(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(scrolling);
		root.addView(other);
		activity.setContentView(root);
		scrolling.setFocusableInTouchMode(true);
		other.setFocusableInTouchMode(true);
		scrolling.requestFocus();
		// Focus moves to the other view, yet the assertion below expects the scrolling view still
		// to report itself focused.
		other.requestFocus();
		assertTrue(scrolling.isFocused());
	}

	@Test
	public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		activity.setContentView(list);
		RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 2;
			}
		};
		list.setAdapter(adapter);
		assertSame(adapter, list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimInsetsLayoutDrawsItsForegroundOverTheInsetsOnly() {
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// Insets of 10 at the top and 20 at the bottom, with none at the sides. On a 100x100
		// layout the red foreground should cover rows 0-9 and 80-99.
		layout.fitSystemWindows(new Rect(0, 10, 0, 20));
		layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// (50,5) lies in the top inset, (50,90) in the bottom inset and (50,50) in the uncovered
		// middle.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(50, 90));
		assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
	}
}
