package com.fenvimex.nbl;

/**
 * Wrapper class for the AndroidManifest.xml. Stores permissions.
 */
public final class Manifest 
{
	/** Defines the internal permissions of the fenvimex platform */
	public static final class permission
	{
	    /** Permission for handling push notifications from GCM */
	    public static final String C2D_MESSAGE = "com.fenvimex.samuraiempire.permission.C2D_MESSAGE";
	}
}
