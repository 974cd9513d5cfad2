/*
 * Rows are read straight from the held Playlist each time they are counted or bound, so the count,
 * texts and selected row follow that object's state at bind time; setPlaylist swaps it and redraws
 * every row. Each holder wires its click and context-menu listeners once, when created, and looks
 * up its position only when the event fires, so a recycled row reports the position it shows now.
 */
package com.soltevo.moha_lasquale;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (its row_title and row_description views),
 * the current track selected. A tap and a row's context menu go to the screen with the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final LayoutInflater inflater;
	private final int rowLayoutRes;
	/**
	 * May be null: the adapter then has zero rows and getItem returns null, so onBindViewHolder is
	 * never reached with a null playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(ItemClickListener clickListener, ContextMenuListener menuListener, Context context,
			Playlist playlist, int rowLayoutRes) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No finer change information is available, so every row is rebound and the current
		// track's selection is redrawn.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem of a row, or null.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed
		// only so the row's layout parameters resolve.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time rather than captured at creation, since holders
				// are reused; it can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed, and the listener gets that value as is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// isCurrentIndex is false for -1, so no row is selected while the playlist has no current
		// track.
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}
}
