/*
 * A RecyclerView that drops its adapter once it is detached from its window; its three
 * constructors just pass their arguments to RecyclerView.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

        public DetachingRecyclerView(Context context) {
            super(context);
        }

        public DetachingRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Passing true also removes and recycles the views the old adapter created, so nothing
            // from it stays attached.
            swapAdapter(null, true);
        }
    }
