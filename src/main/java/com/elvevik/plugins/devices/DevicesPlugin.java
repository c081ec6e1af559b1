/*
 * Plugin entry class that hands its wrapper to the Spring plugin base.
 */
package com.elvevik.plugins.devices;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class DevicesPlugin extends AbstractSpringPlugin {

	public DevicesPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
