package com.fenvimex.samuraiempire;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
