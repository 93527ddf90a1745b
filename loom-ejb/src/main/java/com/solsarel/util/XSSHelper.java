package com.solsarel.util;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * <p>
 * Provides methods for removing and detecting XSS related content.
 */
public class XSSHelper {

  /**
   * Removes all possibly dangerous content from a string.
   *
   * @param possibleXssString
   * @return sanitized String
   */
  public static String clean(String possibleXssString) {
    if (possibleXssString != null) {
      // The none whitelist removes all tags and keeps only the text. A null input is returned as
      // null.
      return Jsoup.clean(possibleXssString, Whitelist.none());
    }
    return possibleXssString;
  }


  /**
   * Detects xss related content from a String
   *
   * @param possibleXssString
   * @return true if does not contain xss related content / if null was given,
   *         otherwise false
   */
  public static boolean isClean(String possibleXssString) {
    if (possibleXssString != null) {
      // With the none whitelist, any tag at all makes the string invalid, not only script content.
      return Jsoup.isValid(possibleXssString, Whitelist.none());
    }
    return true;
  }

  /**
   * Removes all xss related content but keeps basic formatting tags
   *
   * @param html
   * @return sanitized String
   */
  public static String cleanHtmlContent(String html) {
    if (html != null) {
      // Keeps the basic formatting tags of the whitelist and removes everything else. A null input
      // is returned as null.
      return Jsoup.clean(html, Whitelist.basic());
    }
    return html;
  }

  /**
   * Detects xss related content from a String, allowing basic formatting tags
   *
   * @param html
   * @return true if does not contain xss related content / if null was given,
   *         otherwise false
   */
  public static boolean isCleanHtmlContent(String html) {
    if (html != null) {
      return Jsoup.isValid(html, Whitelist.basic());
    }
    return true;
  }

}
