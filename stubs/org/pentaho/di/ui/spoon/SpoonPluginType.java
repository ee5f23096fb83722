/*
 * Stand-in for Kettle 4's SpoonPluginType: keeps its plugin folders.
 */
package org.pentaho.di.ui.spoon;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.plugins.PluginFolder;

public class SpoonPluginType {
	private static final SpoonPluginType instance = new SpoonPluginType();
	/**
	 * Starts empty in this stub, unlike Kettle, which fills its plugin folders when the type is
	 * constructed.
	 */
	private final List<PluginFolder> pluginFolders = new ArrayList<PluginFolder>();

	public static SpoonPluginType getInstance() {
		return instance;
	}

	public List<PluginFolder> getPluginFolders() {
		return pluginFolders;
	}
}
