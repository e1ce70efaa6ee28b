// Stand-in for the old AdMob SDK AdRequest: nothing is requested, so test devices are not kept.
package com.google.ads;

public class AdRequest {
	public AdRequest addTestDevice(String device) { return this; }
}
