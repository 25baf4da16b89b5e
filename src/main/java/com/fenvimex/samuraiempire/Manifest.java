/*
 * Declares the app's own permission name as a string constant.
 */
package com.fenvimex.samuraiempire;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenvimex.samuraiempire.permission.C2D_MESSAGE";
	}

}
