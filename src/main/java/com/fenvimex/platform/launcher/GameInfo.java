/*
 * Field-only record: six package-visible strings defaulting to null, installed false.
 */
package com.fenvimex.platform.launcher;

public class GameInfo {
	String title = null;
	String description = null;
	String imageUrl = null;
	String downloadUrl = null;
	String appUrl = null;
	String titleTag = null;
	boolean installed = false;
}
