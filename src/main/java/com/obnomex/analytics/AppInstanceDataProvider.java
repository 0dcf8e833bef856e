package com.obnomex.analytics;

import java.util.Map;

/**
 * Supplies the app's own parameters (app id, push state, ...) sent with each tracking request.
 */
public interface AppInstanceDataProvider
{
	void fillTrackingParams(Map<String, Object> params);
}
