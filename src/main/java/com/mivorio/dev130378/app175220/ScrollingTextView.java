/*
 * TextView that reports itself as always focused, so TextView behaviour that depends on focus,
 * such as marquee scrolling, keeps running.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Focus losses are not passed to TextView, so it never reacts to losing focus, while gains are
	 * handled normally.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	  if(focused)
		  super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
	  if(focused)
		  super.onWindowFocusChanged(focused);
	}
	
	@Override 
	public boolean isFocused() {
	  return true;
	}
}
