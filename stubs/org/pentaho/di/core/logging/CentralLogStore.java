/*
 * Stand-in for Kettle 4's CentralLogStore: keeps the sizes it is given; the stand-in logs through log4j.
 */
package org.pentaho.di.core.logging;

public class CentralLogStore {
	private static int maxSize;
	private static int maxLogTimeoutMinutes;

	public static void init(int maxSize, int maxLogTimeoutMinutes) {
		CentralLogStore.maxSize = maxSize;
		CentralLogStore.maxLogTimeoutMinutes = maxLogTimeoutMinutes;
	}
}
