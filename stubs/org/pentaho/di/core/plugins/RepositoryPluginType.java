/*
 * Stand-in for Kettle 4's RepositoryPluginType: keeps the object types added to it.
 */
package org.pentaho.di.core.plugins;

import java.util.HashMap;
import java.util.Map;

public class RepositoryPluginType {
	private static final RepositoryPluginType instance = new RepositoryPluginType();
	private final Map<Class<?>, String> objectTypes = new HashMap<Class<?>, String>();

	public static RepositoryPluginType getInstance() {
		return instance;
	}

	public synchronized void addObjectType(Class<?> clazz, String xmlNodeName) {
		objectTypes.put(clazz, xmlNodeName);
	}
}
