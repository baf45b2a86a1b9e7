package com.mivorio.dev137436.app252893;

/**
 * Hears when the player gains or loses audio focus.
 */
public interface AudioFocusListener
{
	void onFocusGained();

	/**
	 * canDuck tells whether quieter playback is allowed in place of pausing.
	 */
	void onFocusLost(boolean canDuck);
}
