package com.mivorio.dev137436.app252893;

/**
 * Where an ad is placed.
 */
public final class AdConfig
{
	/**
	 * The only placement, taken by setupAdsWithPlacement.
	 */
	public enum AdPlacement { CONTENT }
}
