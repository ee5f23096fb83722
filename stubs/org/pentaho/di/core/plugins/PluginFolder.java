/*
 * Stand-in for Kettle 4's PluginFolder: keeps a folder to search for plugins; the stand-in loads none.
 */
package org.pentaho.di.core.plugins;

public class PluginFolder {
	private final String folder;
	private final boolean defaultFolder;
	private final boolean searchLibDir;

	public PluginFolder(String folder, boolean defaultFolder, boolean searchLibDir) {
		this.folder = folder;
		this.defaultFolder = defaultFolder;
		this.searchLibDir = searchLibDir;
	}
}
