package com.mivorio.dev137436.app252893;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds one feed entry into the views of its row.
 */
public interface ItemBindingUtils
{
	/**
	 * thumbAspect is width over height, e.g. 1.5 for a 3:2 thumbnail.
	 */
	void bind(Cursor cursor, TextView title, TextView date, TextView summary, ImageView thumb, float thumbAspect);
}
