package com.mivorio.dev137436.app252893;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter of a feed's entries, one row a cursor row.
 */
public abstract class FeedAdapter extends RecyclerView.Adapter
{
	public interface ItemClickListener {
		void onItemClick(Cursor cursor, int position);

		/** Binds an entry's fields into its row. */
		ItemBindingUtils getItemBindingUtils();
	}

	public interface ItemShareListener {
		void onItemShare(Cursor cursor, int position);
	}

	protected final ItemClickListener clickListener;
	protected final ItemShareListener shareListener;
	protected Cursor cursor;
	/** The rows' background; -1 leaves the theme's. */
	protected int backgroundColor = -1;

	protected FeedAdapter(ItemClickListener clickListener, ItemShareListener shareListener) {
		this.clickListener = clickListener;
		this.shareListener = shareListener;
	}

	/** Shows the new cursor's rows and returns the old cursor. */
	public Cursor swapCursor(Cursor newCursor) {
		// The old cursor is returned without being closed, so the caller decides when to close it.
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		return old;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A closed cursor counts as having no rows, so a cursor closed elsewhere is never read
		// here.
		return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
	}

	/** The cursor moved to the row, or null. */
	protected Cursor cursorAt(int position) {
		// Moves the one shared cursor, so the result is valid only until the next call. A negative
		// position, such as RecyclerView.NO_POSITION, gives null.
		return position >= 0 && cursor != null && cursor.moveToPosition(position) ? cursor : null;
	}
}
