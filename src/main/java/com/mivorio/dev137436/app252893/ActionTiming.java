package com.mivorio.dev137436.app252893;

/**
 * When an interstitial's pending action runs.
 */
public final class ActionTiming
{
	/**
	 * Plain int codes, so renumbering one changes the meaning of any value already stored or
	 * passed.
	 */
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_CLOSE = 2;
	public static final int ON_CLOSE_OR_FAILURE = 3;
}
