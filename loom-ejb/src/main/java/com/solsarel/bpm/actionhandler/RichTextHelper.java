/*
 * Converts text that may contain HTML into HTML for display. Tags known to
 * javax.swing.text.html.HTML, except script, are kept; other angle brackets, ampersands and quotes
 * become entities. Line breaks become <br>, tabs and repeated spaces become non-breaking spaces,
 * and characters above 127 become numeric references. Two flags carry state across characters so
 * that a > is written raw only when it closes a recognised tag.
 */
package com.solsarel.bpm.actionhandler;

import javax.swing.text.html.HTML;

public class RichTextHelper {

    public static String escapeForHtml(String s) {
        StringBuilder builder = new StringBuilder();

        // Every second space in a run becomes &nbsp;, e.g. four spaces give " &nbsp; &nbsp;".
        boolean previousWasASpace = false;
        boolean unknownTagAlreadyOpened = false;
        boolean tagAlreadyOpened = false;

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            if (c == ' ') {
                if (previousWasASpace) {
                    builder.append("&nbsp;");
                    previousWasASpace = false;
                    continue;
                }
                previousWasASpace = true;
            } else {
                previousWasASpace = false;
            }
            switch (c) {
                case '<': {
                    // When another < appears before the next >, this < cannot start a tag and is
                    // escaped; with no > at all, the empty name below is unknown and the < is
                    // escaped too.
                    int nextOpening = s.indexOf("<", i + 1);
                    // another opening brace before the next closing one -> mark brace as &lt;
                    if (nextOpening > -1 && nextOpening < s.indexOf(">", i + 1)) {
                        builder.append("&lt;");
                        unknownTagAlreadyOpened = false;
                    } else {
                        int nextClosing = s.indexOf(">", i + 1);
                        String sub = "";
                        if (nextClosing > -1) {
                            // The lookup key is the text between the brackets minus a leading /,
                            // so "<b>" and "</b>" both look up b, while any attributes stay part
                            // of the key.
                            sub = s.substring(i + 1, nextClosing);
                            if (sub.startsWith("/")) {
                                sub = sub.substring(1);
                            }
                        }
                        HTML.Tag tag = HTML.getTag(sub);

                        if (tag == null || tag == HTML.Tag.SCRIPT) { // unknown or script tag
                            builder.append("&lt;");
                            unknownTagAlreadyOpened = true;
                        } else {
                            doDefault(builder, c);
                            tagAlreadyOpened = true;
                            unknownTagAlreadyOpened = false;
                        }
                    }
                    break;
                }
                // A > is written raw only after a recognised tag was opened; otherwise it becomes
                // &gt;.
                case '>': {
                    if (unknownTagAlreadyOpened) {
                        builder.append("&gt;");
                        unknownTagAlreadyOpened = false;
                        tagAlreadyOpened = false;
                    } else {
                        if (tagAlreadyOpened) {
                            tagAlreadyOpened = false;
                            doDefault(builder, c);
                        } else {
                            builder.append("&gt;");
                        }
                    }
                    break;
                }

                case '\n':
                    builder.append("<br>");
                    break;
                case '\t':
                    builder.append("&nbsp; &nbsp; &nbsp;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;

                // Unhandled characters
                default:
                    doDefault(builder, c);

            }
        }
        return builder.toString();
    }

    /**
     * ASCII characters are appended unchanged and anything else as a decimal reference, e.g. é
     * becomes &#233;.
     */
    private static void doDefault(StringBuilder builder, char c) {
        if (c < 128) {
            builder.append(c);
        } else {
            builder.append("&#").append((int) c).append(";");
        }
    }
}
