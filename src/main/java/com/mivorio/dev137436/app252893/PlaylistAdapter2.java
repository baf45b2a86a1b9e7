/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from one fixed row layout. Each
 * ItemHolder looks up its title, description, play-marker and cache-status views once.
 * onBindViewHolder fills whichever of these exist from three sources: the item at that position,
 * the playlist's current index and playback state, and the cache policy for the item's url. Row
 * clicks and context-menu requests are forwarded, with the adapter position, to the listeners
 * given at construction. Replacing the playlist or the cache store rebinds every row.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter which provides the playlist's tracks to a RecyclerView.
 */
public final class PlaylistAdapter2 extends RecyclerView.Adapter
{
	private ItemClickListener clickListener;
	private ContextMenuListener contextMenuListener;
	private LayoutInflater inflater;
	private final int layoutResId;
	/**
	 * When true, descriptions are passed through Html.fromHtml and shown as plain text; it starts
	 * false.
	 */
	private boolean htmlEnabled;
	/**
	 * Format string with one integer slot, used to label untitled rows when the list has more than
	 * one row.
	 */
	private String trackLabelFormat;
	Playlist playlist;
	/** Shows each row's cache status when set. */
	private CacheStore cacheStore;

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onItemContextMenu(android.view.ContextMenu menu, int position);
	}

	public PlaylistAdapter2(Context _context, ItemClickListener clickListener, ContextMenuListener contextListener, Playlist playlist) {
		super();
		inflater = LayoutInflater.from(_context);
		this.playlist = playlist;
		layoutResId = R.layout.audio_list_row_radio84786;
		trackLabelFormat = _context.getResources().getString(R.string.track_n);
		this.clickListener = clickListener;
		this.contextMenuListener = contextListener;
	}

	/**
	 * Runs the four-argument constructor, then attaches a cache store so that rows show their
	 * cache status.
	 */
	public PlaylistAdapter2(Context _context, ItemClickListener clickListener, ContextMenuListener contextListener, Playlist playlist, CacheStore cacheStore) {
		this(_context, clickListener, contextListener, playlist);
		this.cacheStore = cacheStore;
	}

	public void setCacheStore(CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		// Every row is rebound, because each row's status text depends on the store.
		notifyDataSetChanged();
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id follows the slot rather than the track.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
		ItemHolder holder = (ItemHolder) genericHolder;
		if (playlist != null && holder != null)
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				if (holder.titleView != null)
				{
					// The item's own title wins if it is non-empty. Otherwise a list of more than
					// one row gets a numbered label: position 2 with "Track %d" gives "Track 3". A
					// lone untitled item gets the single-track default string.
					if (item.title != null && item.title.length() > 0) {
						holder.titleView.setText(item.title);
					}
					else if (getItemCount() > 1) {
						holder.titleView.setText(String.format(
								(trackLabelFormat != null ? trackLabelFormat : "Track %d"),
								(position + 1)));
					}
					else {
						holder.titleView.setText(R.string.single_track_default_title);
					}
				}
				if (holder.descriptionView != null)
				{
					// Both branches hide the description view when the text is empty, so no blank
					// gap is left. The HTML branch first turns markup into plain text.
					if (htmlEnabled)
					{
						if (item.description != null && item.description.length() > 0) {
							holder.descriptionView.setText(Html.fromHtml(item.description).toString());
							holder.descriptionView.setVisibility(View.VISIBLE);
						}
						else {
							holder.descriptionView.setText("");
							holder.descriptionView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (item.description != null && item.description.length() > 0) {
							holder.descriptionView.setText(item.description);
							holder.descriptionView.setVisibility(View.VISIBLE);
						}
						else {
							holder.descriptionView.setText("");
							holder.descriptionView.setVisibility(View.GONE);
						}
					}
				}
				if (holder.cacheStatusView != null) {
					// Without a cache store the status is "" and the view is hidden. With a store,
					// the label of the policy for the item's url is shown if it is non-empty.
					String status = cacheStore != null ? cacheStore.getPolicy(item.url).getLabel(holder.itemView.getContext()) : "";
					holder.cacheStatusView.setText(status);
					holder.cacheStatusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
				}
				if (holder.playMarkerView != null) {
					// Only the current item shows a marker, chosen from the playback state: the
					// stop icon for Stopped, the pause icon for Paused, and the play icon for any
					// other state. INVISIBLE keeps the marker's space in the other rows.
					if (playlist.isCurrent(position))
					{
						if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
							holder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
						}
						else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
							holder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
						}
						else {
							holder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
						}
						holder.playMarkerView.setVisibility(View.VISIBLE);
					}
					else {
						holder.playMarkerView.setVisibility(View.INVISIBLE);
					}
				}
			}
			else
			{
				if (holder.titleView != null) {
					// For a null item only the title and description are set here; the marker and
					// status views keep what the recycled holder last showed.
					holder.titleView.setText("Error: item " + position + " is null");
				}
				if (holder.descriptionView != null) {
					holder.descriptionView.setText("");
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		LayoutInflater infl = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = infl.inflate(layoutResId, parent, false);
		return new ItemHolder(view);
	}

	/**
	 * Caches a row's subviews. Any of them is null if the layout lacks that id, and
	 * onBindViewHolder checks each one before use.
	 */
	public final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		TextView titleView = null;
		TextView descriptionView = null;
		ImageView playMarkerView = null;
		TextView cacheStatusView = null;

		public ItemHolder(View v) {
			super(v);
			v.setOnClickListener(this);
			v.setOnCreateContextMenuListener(this);
			titleView = (TextView) v.findViewById(R.id.title);
			descriptionView = (TextView) v.findViewById(R.id.description);
			playMarkerView = (ImageView) v.findViewById(R.id.play_marker);
			cacheStatusView = (TextView) v.findViewById(R.id.cache_status);
		}

		@Override
		public void onClick(View v) {
			// Reads the position at click time rather than at bind time, so it reflects later
			// inserts or moves.
			int position = getAdapterPosition();
			clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextMenuListener.onItemContextMenu(menu, position);
		}
	}
}
