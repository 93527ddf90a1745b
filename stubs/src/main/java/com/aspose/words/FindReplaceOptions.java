/*
 * Stand-in for com.aspose.words.FindReplaceOptions (Aspose.Words for Java, not served by any
 * registry): by default the search ignores case and also matches inside words.
 */
package com.aspose.words;

public class FindReplaceOptions {

	/**
	 * No setters here, unlike Aspose.Words' setMatchCase.
	 */
	boolean matchCase;
	boolean findWholeWordsOnly;
}
