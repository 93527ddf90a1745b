/*
 * Stand-in for com.aspose.words.DocumentBuilder (Aspose.Words for Java, not served by any
 * registry). insertHtml reads the HTML with jsoup and writes its text as docx4j runs
 * (bold, italic, underline) and paragraphs at the cursor.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * Turns HTML into docx4j paragraphs of runs carrying only bold, italic and underline, dropping
 * other formatting, links and images, unlike Aspose.Words.
 */
public class DocumentBuilder {

	private static final ObjectFactory WML = new ObjectFactory();

	private final Document document;
	/** the paragraph the cursor is in; null puts new text at the end of the body */
	private P cursor;

	public DocumentBuilder(Document document) {
		this.document = document;
	}

	/** puts the cursor at the end of the node's (first) paragraph */
	public void moveTo(Node node) {
		List<P> ps = Wml.paragraphs(node.element);
		cursor = ps.isEmpty() ? null : ps.get(0);
	}

	/**
	 * inserts the HTML at the cursor: the text of its first block goes into the cursor's
	 * paragraph, each further block becomes a paragraph after it. With
	 * useBuilderFormatting the new paragraphs take the cursor paragraph's properties.
	 */
	public void insertHtml(String html, boolean useBuilderFormatting) {
		List<List<Object>> blocks = new ArrayList<List<Object>>();
		blocks.add(new ArrayList<Object>());
		walk(Jsoup.parseBodyFragment(html == null ? "" : html).body(), false, false, false, blocks);

		P current = cursor;
		List<Object> body = document.pkg.getMainDocumentPart().getJaxbElement().getBody().getContent();
		List<Object> list = current == null ? body : Wml.parentList(document.element, current);
		if (list == null) {
			list = body;
		}
		int at = current == null ? list.size() : indexOf(list, current) + 1;
		for (int b = 0; b < blocks.size(); b++) {
			List<Object> runs = blocks.get(b);
			if (b == 0 && current != null) {
				current.getContent().addAll(runs);
				continue;
			}
			if (b > 0 && runs.isEmpty() && b == blocks.size() - 1) {
				break;
			}
			P p = WML.createP();
			if (useBuilderFormatting && cursor != null && cursor.getPPr() != null) {
				p.setPPr(XmlUtils.deepCopy(cursor.getPPr()));
			}
			p.getContent().addAll(runs);
			list.add(at++, p);
			current = p;
		}
		cursor = current;
	}

	private static int indexOf(List<Object> list, Object target) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == target || Wml.unwrap(list.get(i)) == target) {
				return i;
			}
		}
		return list.size() - 1;
	}

	private static boolean isBlock(String tag) {
		return tag.matches("p|div|h[1-6]|li|tr|blockquote|pre|table|ul|ol");
	}

	private static void walk(Element element, boolean bold, boolean italic, boolean underline, List<List<Object>> blocks) {
		String tag = element.tagName().toLowerCase();
		bold |= tag.equals("b") || tag.equals("strong") || tag.matches("h[1-6]");
		italic |= tag.equals("i") || tag.equals("em");
		underline |= tag.equals("u");
		boolean block = isBlock(tag);
		if (block) {
			newBlock(blocks);
			if (tag.equals("li")) {
				int number = element.parent() != null && element.parent().tagName().equalsIgnoreCase("ol")
						? element.elementSiblingIndex() + 1 : 0;
				// List items get their marker as text, not Word list formatting as in
				// Aspose.Words.
				last(blocks).add(run(number > 0 ? number + ". " : "\u2022 ", bold, italic, underline));
			}
		}
		for (org.jsoup.nodes.Node child : element.childNodes()) {
			if (child instanceof TextNode) {
				String text = ((TextNode) child).text();
				if (!text.trim().isEmpty() || (!last(blocks).isEmpty() && !text.isEmpty())) {
					last(blocks).add(run(text, bold, italic, underline));
				}
			} else if (child instanceof Element) {
				Element e = (Element) child;
				if (e.tagName().equalsIgnoreCase("br")) {
					R r = WML.createR();
					Br br = WML.createBr();
					r.getContent().add(br);
					last(blocks).add(r);
				} else if (e.tagName().equalsIgnoreCase("td") || e.tagName().equalsIgnoreCase("th")) {
					if (e.elementSiblingIndex() > 0) {
						last(blocks).add(run("\t", bold, italic, underline));
					}
					walk(e, bold, italic, underline, blocks);
				} else {
					walk(e, bold, italic, underline, blocks);
				}
			}
		}
		if (block) {
			newBlock(blocks);
		}
	}

	private static List<Object> last(List<List<Object>> blocks) {
		return blocks.get(blocks.size() - 1);
	}

	private static void newBlock(List<List<Object>> blocks) {
		if (!last(blocks).isEmpty()) {
			blocks.add(new ArrayList<Object>());
		}
	}

	private static R run(String value, boolean bold, boolean italic, boolean underline) {
		R r = WML.createR();
		if (bold || italic || underline) {
			RPr rPr = WML.createRPr();
			if (bold) {
				rPr.setB(new BooleanDefaultTrue());
			}
			if (italic) {
				rPr.setI(new BooleanDefaultTrue());
			}
			if (underline) {
				U u = WML.createU();
				u.setVal(UnderlineEnumeration.SINGLE);
				rPr.setU(u);
			}
			r.setRPr(rPr);
		}
		Text t = WML.createText();
		t.setValue(value);
		t.setSpace("preserve");
		r.getContent().add(WML.createRT(t));
		return r;
	}
}
