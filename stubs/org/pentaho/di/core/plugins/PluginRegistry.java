/*
 * Stand-in for Kettle 4's PluginRegistry: keeps the plugin types added to it.
 */
package org.pentaho.di.core.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
	private static final List<Object> pluginTypes = new ArrayList<Object>();

	public static synchronized void addPluginType(Object pluginType) {
		pluginTypes.add(pluginType);
	}
}
