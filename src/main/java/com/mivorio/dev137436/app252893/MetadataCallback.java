package com.mivorio.dev137436.app252893;

/**
 * A running track-info task, which the screen can cancel.
 */
public interface MetadataCallback
{
	boolean cancel(boolean mayInterruptIfRunning);
}
