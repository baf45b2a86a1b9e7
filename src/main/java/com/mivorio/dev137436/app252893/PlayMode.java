package com.mivorio.dev137436.app252893;

/**
 * How an episode plays: streamed, or downloaded first.
 */
public enum PlayMode
{
	STREAM, DOWNLOAD
}
