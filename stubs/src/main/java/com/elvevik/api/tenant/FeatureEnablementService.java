/* Stand-in for the host platform: the features switched on in the stand-in's settings. */
package com.elvevik.api.tenant;

import java.util.Set;

public class FeatureEnablementService {

	private final Set<String> enabled;

	public FeatureEnablementService(Set<String> enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled(String feature) {
		return enabled.contains(feature);
	}
}
