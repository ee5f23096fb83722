/*
 * Stand-in for Kettle 4's LogLevel, from the least to the most detailed.
 */
package org.pentaho.di.core.logging;

public enum LogLevel {
	NOTHING, ERROR, MINIMAL, BASIC, DETAILED, DEBUG, ROWLEVEL
}
