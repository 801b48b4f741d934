/*
 * Bookmark entry type; it adds nothing to the title, URL and id it inherits.
 */
package com.zalvitia.fgma;

public class Bookmark extends HisBkBase{
	}
