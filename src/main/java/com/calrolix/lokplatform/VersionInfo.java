/*
 * Holds the version text that Platform.getVersion returns.
 */
package com.calrolix.lokplatform;

public final class VersionInfo {
	public static String VERSION = "2.1.5-SNAPSHOT";
}
