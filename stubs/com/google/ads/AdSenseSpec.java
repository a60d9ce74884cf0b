package com.google.ads;

/**
 * Stand-in for the ad service's request spec (the ad service is not rebuilt here). It only keeps
 * what its chained setters are given, for GoogleAdView's placeholder.
 */
public class AdSenseSpec {
	public enum ExpandDirection { TOP }

	public enum AdType { TEXT_IMAGE }

	final String clientId;
	String companyName;
	String channel;
	String appName;
	ExpandDirection expandDirection;
	AdType adType;
	boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
		this.expandDirection = expandDirection;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}
}
