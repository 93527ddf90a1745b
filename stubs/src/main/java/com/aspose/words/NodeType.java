/*
 * Stand-in for com.aspose.words.NodeType (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

public final class NodeType {
	public static final int TABLE = 5;

	private NodeType() {
	}
}
