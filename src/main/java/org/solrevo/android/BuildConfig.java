package org.solrevo.android;

/**
 * Build constants for this application.
 */
public final class BuildConfig
{
	public static final String APPLICATION_ID = "org.solrevo.android";
	public static final String BUILD_TYPE = "debug";
	public static final String FLAVOR = "questSpatial";
	public static final int VERSION_CODE = 223;
	public static final String VERSION_NAME = "0.2.3-preview.20";

	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
