/*
 * Defines the token grammar for a query tokenizer: an ordered table from regular expressions to
 * token classes, the command words used in that table, and one case-insensitive alternation of all
 * table patterns. Each of the three public constants is built once at class initialization by its
 * own static method, so REGEX and MAP come from separate map instances with the same content.
 */
package com.solsarel.util.query.tokenizer.configuration;

import com.solsarel.util.query.tokenizer.atomic.BasicToken;
import com.solsarel.util.query.tokenizer.atomic.CommandToken;
import com.solsarel.util.query.tokenizer.atomic.ParenthesisToken;
import com.solsarel.util.query.tokenizer.atomic.PathToken;
import com.solsarel.util.query.tokenizer.atomic.ValueToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class TokenizerConf {

	public static final Pattern REGEX = getPattern();
	public static final List<String> COMMANDS = getCommands();
	public static final LinkedHashMap<Pattern, Class<? extends BasicToken>> MAP = getMap();
	
	private static Pattern getPattern() {
		
		StringBuilder sb = new StringBuilder();
		
		// Builds a fresh map instead of reading MAP, because MAP is declared after REGEX and is
		// still null while REGEX is being initialized.
		Iterator<Pattern> itPattern = getMap().keySet().iterator();
		while(itPattern.hasNext()){
			
			sb.append(itPattern.next().pattern());
			if(itPattern.hasNext()){
				sb.append("|");
			}
		}
		// Java tries the alternatives left to right at each position, so the table order decides
		// which branch wins; for example "<=" yields "<" and then "=" as two separate matches.
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}
	
	private static LinkedHashMap<Pattern, Class<? extends BasicToken>> getMap() {
		
		LinkedHashMap<Pattern, Class<? extends BasicToken>> parts = 
			new LinkedHashMap<Pattern, Class<? extends BasicToken>>(); 
		
		// Order of Regex-Expressions is critical. So don't change or extend orders!
		parts.put(Pattern.compile("\"[^\"]+\"", Pattern.CASE_INSENSITIVE), ValueToken.class); // ! \" no escape !
		parts.put(Pattern.compile("\'[^\']+\'", Pattern.CASE_INSENSITIVE), ValueToken.class); 
		parts.put(Pattern.compile("^\\d+$", Pattern.CASE_INSENSITIVE), ValueToken.class);
		parts.put(Pattern.compile("null", Pattern.CASE_INSENSITIVE), ValueToken.class);
		for(String command : getCommands()){
			parts.put(Pattern.compile(command, Pattern.CASE_INSENSITIVE), CommandToken.class);	
		}
		parts.put(Pattern.compile("\\(", Pattern.CASE_INSENSITIVE), ParenthesisToken.class);
		parts.put(Pattern.compile("\\)", Pattern.CASE_INSENSITIVE), ParenthesisToken.class);
		parts.put(Pattern.compile("[\\w.]+", Pattern.CASE_INSENSITIVE), PathToken.class); // \w - Class shorthand for [a-zA-Z_0-9]. Instance: attribute, object1, object2.attribute21, table65.object2.attribute21. IMPORTANT: group-by, order-by are keywords.
		parts.put(Pattern.compile("\\s+", Pattern.CASE_INSENSITIVE), BasicToken.class);
		
		return parts;
	}
	
	private static List<String> getCommands() {
		
		List<String> commands = new ArrayList<String>();
		commands.add(",");
		commands.add("=");
		commands.add("<");
		commands.add(">");
		// Keywords are anchored, so they match only a string that is exactly the word, e.g. "in"
		// but not "index"; the four operators above are unanchored and match anywhere.
		commands.add("^is$");
		commands.add("^in$");
		commands.add("^or$");
		commands.add("^by$");
		commands.add("^as$");
		commands.add("^and$");
		commands.add("^not$");
		commands.add("^like$");
		commands.add("^join$");
		commands.add("^from$");
		commands.add("^group$");
		commands.add("^order$");
		commands.add("^where$");
		commands.add("^select$");
		return commands;
	}
}
