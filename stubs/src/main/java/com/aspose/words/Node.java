/*
 * Stand-in for com.aspose.words.Node (Aspose.Words for Java, not served by any registry):
 * a view of one element of the WordprocessingML tree docx4j reads.
 */
package com.aspose.words;

public abstract class Node {

	final Document document;
	final Object element;
	private final CompositeNode parent;

	Node(Document document, Object element, CompositeNode parent) {
		this.document = document != null ? document : (Document) this;
		this.element = element;
		this.parent = parent;
	}

	public CompositeNode getParentNode() {
		return parent;
	}

	/** the text of the node, each paragraph ended by '\r' */
	public String getText() {
		return Wml.text(element);
	}
}
