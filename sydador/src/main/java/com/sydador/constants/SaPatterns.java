/*
 * Precompiled regular expressions that find the SQL keywords select, from, where and contains as
 * whole words; \b keeps them from matching inside longer names such as "fromdate".
 */
package com.sydador.constants;

import java.util.regex.Pattern;

public final class SaPatterns {

	private SaPatterns() {
	}
    
	/**
	 * Case-sensitive, unlike FROM_CLAUSE, so an uppercase "FROM" gives no match.
	 */
	public static final Pattern FROM = Pattern.compile("\\bfrom\\b");
	public static final Pattern SELECT = Pattern.compile("\\bselect\\b");
	public static final Pattern CONTAINS_PRESENT = Pattern.compile("\\bcontains\\b",Pattern.CASE_INSENSITIVE);
	public static final Pattern SELECT_PRESENT = Pattern.compile("\\bselect\\b",Pattern.CASE_INSENSITIVE);
	
	/**
	 * \A anchors the match at the very start of the input, so leading spaces or an uppercase
	 * "SELECT" make it fail.
	 */
	public static final Pattern SELECT_CLAUSE = Pattern.compile("\\Aselect");
	public static final Pattern WHERE_CLAUSE = Pattern.compile("\\bwhere\\b",Pattern.CASE_INSENSITIVE);
	public static final Pattern FROM_CLAUSE = Pattern.compile("\\bfrom\\b",Pattern.CASE_INSENSITIVE);
	
}
