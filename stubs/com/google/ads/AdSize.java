// Stand-in for the ad service's banner size: it holds only the banner height that the stand-in AdView takes.
package com.google.ads;

public class AdSize
{
	/**
	 * Fixed at 50 dp here; the real smart banner picks its height from the screen size.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	AdSize(int heightDp)
	{
		this.heightDp = heightDp;
	}
}
