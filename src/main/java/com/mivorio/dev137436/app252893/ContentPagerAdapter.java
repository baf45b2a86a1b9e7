/*
 * Serves one fragment per row of the cursor that was swapped in, and rebuilds every page whenever
 * the cursor changes.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of a feed's entries, one fragment a cursor row.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter
{
	private Cursor cursor;

	public ContentPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	public abstract Fragment createFragment(Cursor cursor);

	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		// The old cursor is returned unclosed, so the caller has to close it.
		return old;
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public int getCount() {
		return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		// The cursor sits on the row only during createFragment, because the next page moves it
		// again.
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every fragment on notifyDataSetChanged, so a
		// swapped cursor shows its new rows.
		return POSITION_NONE;
	}
}
