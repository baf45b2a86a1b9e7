package com.mivorio.dev137436.app252893;

/**
 * A running track-info task, which the screen can cancel.
 */
public interface TrackInfoLoader
{
	/**
	 * The same signature as AsyncTask.cancel, so AsyncTask subclasses satisfy it without extra
	 * code.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
