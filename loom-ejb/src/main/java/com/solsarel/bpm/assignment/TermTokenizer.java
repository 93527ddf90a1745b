package com.solsarel.bpm.assignment;

/**
 * Splits an assignment expression such as "user(joe) --> group(department) --> member(boss)"
 * into its terms, trimmed, in order.
 */
public class TermTokenizer {

	private static final String SEPARATOR = "-->";

	private final String expression;

	private int position = 0;

	public TermTokenizer(String expression) {
		this.expression = expression;
	}

	public boolean hasMoreTerms() {
		// Position -1 means exhausted. Position equal to length still yields an empty term, so
		// "a-->" gives "a" then "", and "" gives one "".
		return position >= 0 && position <= expression.length();
	}

	/**
	 * Returns the next term, or null when there is none left.
	 */
	public String nextTerm() {
		if (!hasMoreTerms()) {
			return null;
		}
		int end = expression.indexOf(SEPARATOR, position);
		String term;
		if (end < 0) {
			term = expression.substring(position);
			position = -1;
		} else {
			term = expression.substring(position, end);
			position = end + SEPARATOR.length();
		}
		return term.trim();
	}
}
