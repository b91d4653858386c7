// Stand-in for the support library's RecyclerView (no served release holds it): a plain working
// list that makes a view for every item of its adapter, in a vertical scrolling column, with no
// recycling. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Extends ScrollView, whereas the library's RecyclerView extends ViewGroup directly.
 */
public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout items;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		addView(items, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Ignores its argument; the library uses it to skip full relayouts when adapter contents
	 * change.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		if (layoutManager != null) layoutManager.recyclerView = null;
		layoutManager = layout;
		if (layout != null) layout.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		swapAdapter(adapter, true);
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		if (this.adapter != null) this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null) adapter.recyclerView = this;
		rebuild();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** The item views, one a position. */
	View getItemView(int position) {
		return position >= 0 && position < items.getChildCount() ? items.getChildAt(position) : null;
	}

	int getItemViewCount() {
		return items.getChildCount();
	}

	@SuppressWarnings("unchecked")
	private void rebuild() {
		items.removeAllViews();
		if (adapter == null) return;
		final int count = adapter.getItemCount();
		for (int i = 0; i < count; i++) {
			ViewHolder holder = adapter.onCreateViewHolder(items, adapter.getItemViewType(i));
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			items.addView(holder.itemView);
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			// Rebuilds every item view at once, where the library schedules a layout pass.
			if (recyclerView != null) recyclerView.rebuild();
		}
	}
}
