// Stand-in for the support library's LinearLayoutManager (no served release holds it): positions
// in the stand-in RecyclerView's vertical column. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView == null) return;
		View item = recyclerView.getItemView(position);
		// Item top goes to the top; library scrolls minimally.
		if (item != null) recyclerView.scrollTo(0, item.getTop());
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) return RecyclerView.NO_POSITION;
		final int top = recyclerView.getScrollY();
		final int bottom = top + recyclerView.getHeight();
		for (int i = 0; i < recyclerView.getItemViewCount(); i++) {
			View item = recyclerView.getItemView(i);
			if (item.getTop() >= top && item.getBottom() <= bottom) return i;
		}
		return RecyclerView.NO_POSITION;
	}
}
