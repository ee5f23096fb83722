/*
 * Stand-in for Kettle 4's LifecyclePluginType: keeps its plugin folders.
 */
package org.pentaho.di.core.plugins;

import java.util.ArrayList;
import java.util.List;

public class LifecyclePluginType {
	private static final LifecyclePluginType instance = new LifecyclePluginType();
	private final List<PluginFolder> pluginFolders = new ArrayList<PluginFolder>();

	public static LifecyclePluginType getInstance() {
		return instance;
	}

	/**
	 * Folders added here are never searched in this stub, unlike Kettle, which scans them for
	 * lifecycle plugins.
	 */
	public List<PluginFolder> getPluginFolders() {
		return pluginFolders;
	}
}
