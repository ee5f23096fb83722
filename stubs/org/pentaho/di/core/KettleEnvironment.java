/*
 * Stand-in for Kettle 4's KettleEnvironment: init() only marks the environment ready; TransMeta, which every
 * Trans needs, refuses to work before it.
 */
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

public class KettleEnvironment {
	private static volatile boolean initialized;

	public static void init() throws KettleException {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
