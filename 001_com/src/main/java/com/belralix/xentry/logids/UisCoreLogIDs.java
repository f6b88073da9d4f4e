/*
 * Holds string constants used as log message identifiers, each the fixed prefix XENTRY.UISCORE
 * plus a four-digit number matching the constant's name.
 */
package com.belralix.xentry.logids;

public final class UisCoreLogIDs {

	public static final String UISCORE0000 = "XENTRY.UISCORE.0000";
	public static final String UISCORE0001 = "XENTRY.UISCORE.0001";
	public static final String UISCORE0002 = "XENTRY.UISCORE.0002";
	public static final String UISCORE0003 = "XENTRY.UISCORE.0003";
	public static final String UISCORE0004 = "XENTRY.UISCORE.0004";
	public static final String UISCORE0005 = "XENTRY.UISCORE.0005";
	public static final String UISCORE0006 = "XENTRY.UISCORE.0006";
	public static final String UISCORE0007 = "XENTRY.UISCORE.0007";
	public static final String UISCORE0008 = "XENTRY.UISCORE.0008";

	
	/**
	 * The private constructor blocks instantiation, so the class only holds static constants.
	 */
	private UisCoreLogIDs(){}
}
