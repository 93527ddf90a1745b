/*
 * Helpers applied to user-written SQL text: trimming one trailing semicolon, and rejecting text
 * that contains data- or schema-changing keywords.
 */
package com.solsarel.dashboard.utils;

import java.util.regex.Pattern;

public class QueryUtils {

	/**
	 * Word boundaries keep names like "created" or "update_x" from matching; TRUNCATE followed by
	 * "(" is exempt, so a truncate function call passes.
	 */
	private static final Pattern FORBIDEN_COMMANDS = Pattern.compile(
			"\\b(create|alter|drop|insert|delete|update|grant|revoke|merge|rename|truncate(?!\\s*\\())\\b",
			Pattern.CASE_INSENSITIVE);

	public static String clearQuery(String query) {
		String rawQuery = query.trim();
		// Only one semicolon is removed: "select 1;;" becomes "select 1;".
		if (rawQuery.endsWith(";")) {
			rawQuery = rawQuery.substring(0, rawQuery.length() - 1);
		}
		return rawQuery;
	}

	public static void checkForbidenCommands(String query) throws Exception {
		if (hasForbidenCommands(query)) {
			throw new Exception("Not allowed to modify data or schema");
		}
	}

	private static boolean hasForbidenCommands(String query) {
		return FORBIDEN_COMMANDS.matcher(query).find();
	}

}
