/*
 * Copies jsoup's parse of an HTML fragment into this package's HTMLNode tree. parse walks the
 * top-level nodes of the body that jsoup builds, and convert copies each node depth-first, adding
 * it to its parent before its children. Elements keep their tag and all attributes. Text, CDATA
 * and script or style data become text or cdata nodes. Any other node kind is skipped together
 * with its whole subtree.
 */
package com.welvavia.nanohtml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.CDataNode;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Parses an HTML fragment (with jsoup) into an HTMLDoc whose children are the fragment's top-level
 * nodes. Comments are dropped.
 */
public class HTMLParser {

	public static final String START_CDATA = "<![CDATA[";
	public static final String END_CDATA = "]]>";

	/**
	 * Elements that never have content or an end tag.
	 */
	public static final Set<String> VOID = new HashSet<>(Arrays.asList("area", "base", "br", "col",
			"embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

	/**
	 * Elements whose end tag may be left out.
	 */
	public static final Set<String> TAGS_WITH_OPTIONAL_CLOSING_TAG = new HashSet<>(Arrays.asList("html",
			"head", "body", "li", "dt", "dd", "p", "rt", "rp", "optgroup", "option", "colgroup", "caption",
			"thead", "tbody", "tfoot", "tr", "td", "th"));

	public HTMLDoc parse(String html) {
		HTMLDoc doc = new HTMLDoc();
		// parseBodyFragment wraps the input in html and body, so body's children are exactly the
		// fragment's own top-level nodes. An empty string gives a document with no children.
		for (Node node : Jsoup.parseBodyFragment(html).body().childNodes()) {
			convert(doc, node);
		}
		return doc;
	}

	private void convert(HTMLNode parent, Node node) {
		HTMLNode result;
		if (node instanceof Element) {
			result = new HTMLNode(NodeType.element);
			result.setTag(((Element) node).tagName());
			for (Attribute a : node.attributes()) {
				result.setAttr(a.getKey(), a.getValue());
			}
		}
		else if (node instanceof CDataNode) {
			// In jsoup, CDataNode extends TextNode, so this test has to come first. In the reverse
			// order, CDATA would become a plain text node.
			result = new HTMLNode(NodeType.cdata, ((CDataNode) node).text());
		}
		else if (node instanceof TextNode) {
			result = new HTMLNode(NodeType.text, ((TextNode) node).getWholeText());
		}
		else if (node instanceof DataNode) {
			// DataNode holds the contents of script and style elements, which are kept as text
			// nodes.
			result = new HTMLNode(NodeType.text, ((DataNode) node).getWholeData());
		}
		else {
			return;
		}
		// The node is attached before its children are converted, so each child is added to a node
		// that is already in the tree.
		parent.add(result);
		for (Node child : node.childNodes()) {
			convert(result, child);
		}
	}
}
