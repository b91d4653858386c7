/*
 * Shows a Playlist as RecyclerView rows and marks the row at the playlist's current index,
 * choosing its icon from the playlist's playback state. Row taps and long-press menus are passed,
 * with the row's adapter position, to the two listeners given at construction. Calling setPlaylist
 * swaps the list and redraws every row.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist, in the screen's row layout: title, description and a mark on the
 * current track (a pause icon while paused, else a play icon).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount is then 0, so no row is bound against it.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, since a new playlist can differ in size and current index.
		notifyDataSetChanged();
	}

	/** @return the track at the position, or null */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only Paused shows the pause icon; Playing, Preparing and Stopped all show the play icon.
		if (playlist.isCurrentIndex(position)) {
			holder.current.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.current.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up on every row.
			holder.current.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Finds the row's views once when the row is inflated and acts as that row's click and
	 * context-menu listener.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView current;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			current = (ImageView) row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
			// changing; it is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
