package com.welvavia.nanohtml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a node within the DOM tree. Supports various common DOM methods. The actual HTML
 * used when calling {@link #html()} is normalized by the HTML parser.
 */
public class HTMLNode {

	/**
	 * Shared by every attribute-less node; a zero-length array has no slots that callers could
	 * change.
	 */
	static String[] EMPTY_ITEMS = new String[0];

	/**
	 * Document this node is registered with.
	 */
	HTMLDoc owner = null;

	/**
	 * Parent element or null if this is the root node.
	 */
	HTMLNode parent = null;

	/**
	 * If the node has children, they are stored here in order.
	 */
	List<HTMLNode> children = null;

	/**
	 * If this node supports attributes, then the attributes will be stored in this map.
	 */
	Map<String, String> attr = null;

	boolean normalizeWS = false;

	/**
	 * Some tags may have optional closing tags (e. g. "HTML" or "THEAD"). If the
	 * closing tag was present, this field is true and the closing tag is written
	 * back when generating HTML.
	 */
	boolean closingTagPresent = true;

	/**
	 * Whether this node was written with XML syntax. Childless XML nodes are written
	 * self-closing, e. g. "&lt;tag/&gt;".
	 */
	boolean xmlNode = false;

	/**
	 * Content of a text or CDATA node.
	 */
	String content = null;

	/**
	 * The node type and tag can be used to distinguish nodes.
	 */
	final NodeType type;

	/**
	 * Tag name for this particular node or null.
	 */
	String tag;

	/**
	 * Create an HTML node of the given type.
	 * 
	 * @param type
	 *            NodeType
	 */
	public HTMLNode(NodeType type) {
		this.type = type;
		if (type == NodeType.element) {
			// Elements start with the tag "?" until setTag is called, and buildSrc writes the tag
			// as is.
			tag = "?";
		}
	}

	public HTMLNode(NodeType type, String content) {
		this(type);
		this.content = content;
	}

	/**
	 * Return type of this node.
	 */
	public NodeType getType() {
		return type;
	}

	/**
	 * Number of children nodes or 0 when there are no children.
	 * 
	 */
	public int length() {
		return children != null ? children.size() : 0;
	}

	/**
	 * Return n-th children node by index.
	 * 
	 * @param index index of the node to return
	 * @return HTMLNode or null if index too large
	 */
	public HTMLNode getNChild(int index) {
		if (children == null || index >= children.size()) {
			return null;
		}
		return children.get(index);
	}

	/**
	 * Every node may have a parent node or NULL if the node is a root node (such as a document).
	 * 
	 * @return parent node or NULL if the node does not have a parent
	 */
	public HTMLNode parentNode() {
		return parent;
	}

	/**
	 * Return attribute with key specified or null.
	 * 
	 * @param key String
	 * @return null if the attribute does not exist or a string
	 */
	public String getAttr(String key) {
		if (attr == null) {
			return null;
		}
		return attr.get(key);
	}

	/**
	 * Create the attribs map with a particular initial capacity or return it if
	 * created.
	 * 
	 * @return attributes for this element
	 */
	private Map<String, String> makeOrGetAttribs() {
		if (attr == null) {
			// HashMap rounds the capacity of 6 up to 8, and with load factor 0.85 the threshold is
			// 6 (8 * 0.85 = 6.8), so the table first grows on the 7th attribute.
			attr = new HashMap<>(6, 0.85f);
		}
		return attr;
	}

	/**
	 * Set value of an attribute.
	 * 
	 * @param key   attribute name
	 * @param value new value or null for an empty value
	 */
	public void setAttr(String key, String value) {
		// Null becomes "" so the attribute is written as key="" and appendSafeHTMLAttr never
		// receives null, where indexOf would throw.
		if (value == null) {
			value = "";
		}
		attr = makeOrGetAttribs();
		attr.put(key, value);
	}

	/**
	 * Remove an attribute by key. This method will return the old value of the removed key.
	 * 
	 * @param key attribute name
	 * @return old value or null
	 */
	public String removeAttr(String key) {
		if (attr == null) {
			return null;
		}
		attr = makeOrGetAttribs();
		return attr.remove(key);
	}

	/**
	 * Append to a particular attribute.
	 * 
	 * @param key   attribute name
	 * @param val   value to append
	 * @param delim delimiter to place between current and provided value
	 */
	public void appendAttr(String key, String val, char delim) {
		// A null value returns before the map is created.
		if (val == null) {
			return;
		}
		attr = makeOrGetAttribs();
		String curr = attr.get(key);
		if (curr != null) {
			// Example: class="a" with appendAttr("class", "b", ' ') becomes "a b". Without a
			// current value, val is stored without a delimiter.
			val = curr + delim + val;
		}
		attr.put(key, val);
	}

	/**
	 * Return all attribute keys.
	 * 
	 * @return a string array, empty when there are no attributes
	 */
	public String[] attributes() {
		if (attr == null) {
			return EMPTY_ITEMS;
		}
		Set<String> keys = attr.keySet();
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Node tag or null.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Retag a node.
	 * 
	 * @param tag HTML tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the value of a CDATA or text node as text inside the tag. For
	 * example:
	 * 
	 * <pre>
	 * &lt;tag&gt;
	 *   Text
	 * &lt;/tag&gt;
	 * 
	 * &lt;tag&gt;
	 *   &lt;![CDATA[Text]]&gt;
	 * &lt;/tag&gt;
	 * </pre>
	 * <p>
	 * both return just "Text" as results
	 * </p>
	 * 
	 * @return String value for this node
	 */
	public String getValue() {
		// Text and CDATA nodes return their content; elements concatenate their children's values
		// recursively. Example: <b>a<i>b</i></b> gives "ab". A childless element returns null, not
		// "".
		if (content != null) {
			return content;
		}
		if (children != null) {
			StringBuilder sb = new StringBuilder();
			int len = length();
			for (int i = 0; i < len; i++) {
				String txt = children.get(i).getValue();
				if (txt != null) {
					sb.append(txt);
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Use this method to import a node into this node. If the node being imported
	 * had a parent or belonged to another document, it will be detached from its
	 * original parent/document.
	 * 
	 * @param node node to import (cannot be a text or cdata node!)
	 */
	public void importNode(HTMLNode node) {
		// Detach first, because addBefore silently ignores any node whose parent is still set;
		// remove also clears node.parent.
		if (node.parent != null || node.owner != null) {
			remove(node);
			node.parent = null;
		}
		this.add(node);
	}

	/**
	 * Use this method to add a node INTO this node (as a child). Uses {@link #addBefore(HTMLNode, HTMLNode)}.
	 * 
	 * @param node node to add as a child
	 */
	public void add(HTMLNode node) {
		addBefore(node, null);
	}

	/**
	 * Insert a node before an existing node child node (by reference). If the
	 * reference node is not present, the node is appended. Nodes that already
	 * have a parent are ignored.
	 * 
	 * @param node   node to add as a child to this parent
	 * @param before child node of this parent
	 */
	public void addBefore(HTMLNode node, HTMLNode before) {
		// A node that already has a parent is skipped without error, so moving a node needs
		// importNode or remove first.
		if (node.parent == null) {
			node.parent = this;
			if (children == null) {
				children = new ArrayList<>();
				children.add(node);
			}
			else {
				// indexOf compares with equals, which HTMLNode does not override, so this matches
				// by identity; a null or foreign reference gives -1 and the node is appended.
				int index = children.indexOf(before);
				if (index < 0) {
					children.add(node);
				}
				else {
					children.add(index, node);
				}
			}
			// owner is dereferenced here, so this parent must already belong to a document.
			owner.register(node);
		}
	}

	/**
	 * Remove the specified node from the children of the parent node it belonged to and unregister it from its
	 * document. The node becomes an orphan with its parent set to null.
	 * 
	 * @param node node
	 */
	public void remove(HTMLNode node) {
		// This detaches the node from its own parent, which need not be this node.
		HTMLNode pn = node.parent;
		if (pn != null) {
			List<HTMLNode> nodes = pn.children;
			if (nodes != null) {
				nodes.remove(node);
			}
		}
		if (node.owner != null) {
			node.owner.unregister(node);
		}
		node.parent = null;
	}

	/**
	 * Remove all children elements. This method will unregister all children from the owner HTML document.
	 */
	public void removeAll() {
		if (children != null) {
			for (HTMLNode n : children) {
				// Every child must have an owner here. The list is cleared after the loop, because
				// removing inside the for-each would throw ConcurrentModificationException.
				n.owner.unregister(n);
				n.parent = null;
			}
			children.clear();
		}
	}

	/**
	 * Return the list of elements by tag name associated with the document
	 * this node belongs to rather then this node.
	 * 
	 * @param tag name of the tag
	 * @return list of elements, empty if none
	 */
	public List<HTMLNode> getElementsByTag(String tag) {
		// Looks up the whole owner document, not this subtree, and returns the document's own
		// list.
		List<HTMLNode> list = owner.byTag.get(tag);
		if (list == null) {
			return Collections.emptyList();
		}
		return list;
	}

	/**
	 * Return a element with the requested id from this document's id index.
	 * 
	 * @param id element id
	 * @return HTMLNode or null
	 */
	public HTMLNode getElementById(String id) {
		return owner.byId.get(id);
	}

	/**
	 * Return a list of all text nodes. This method is built for speed, do not
	 * modify the list or code will break!
	 * 
	 * @return list of text and CDATA nodes
	 */
	public List<HTMLNode> getTextAndCDataNodes() {
		// Returns the owner document's own list, so any change to it changes the document's index.
		return owner.textNodes;
	}

	/**
	 * Get a list of all elements.
	 * 
	 * @return list of Elements
	 */
	public List<HTMLNode> allElements() {
		// Capacity assumes about 10 elements per tag, e.g. 5 tags give 50. The result is grouped
		// tag by tag in byTag's iteration order, not document order.
		List<HTMLNode> block = new ArrayList<>(owner.byTag.size() * 10);
		for (List<HTMLNode> list : owner.byTag.values()) {
			block.addAll(list);
		}
		return block;
	}

	/**
	 * Append a string parameter and make it safe values in HTML.
	 * 
	 * @param str content
	 * @param buf buffer
	 */
	private void appendSafeHTMLAttr(StringBuilder buf, String str) {
		// Values are always wrapped in double quotes, so only '"' is escaped here; '&' and '<'
		// pass through unchanged. The scan skips the per-char loop when there is nothing to
		// escape.
		if (str.indexOf('"') < 0) {
			buf.append(str);
		}
		else {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				if (ch == '\"') {
					buf.append("&quot;");
				}
				else {
					buf.append(ch);
				}
			}
		}
	}

	/**
	 * Append a string and make it safe values in HTML.
	 * 
	 * @param str content
	 * @param buf buffer
	 */
	private void appendSafeHTML(StringBuilder buf, String str) {
		if (str.indexOf('<') < 0 && str.indexOf('&') < 0 && str.indexOf('"') < 0) {
			buf.append(str);
		}
		else {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				if (ch == '<') {
					buf.append("&lt;");
				}
				else if (ch == '&') {
					buf.append("&amp;");
				}
				else if (ch == '"') {
					buf.append("&quot;");
				}
				else {
					buf.append(ch);
				}
			}
		}
	}

	/**
	 * Generate raw document source for this node and its children (recursive). Set mode to -1 for text-only, 0 for
	 * text and html. Set mode to 1 to include CDATA nodes.
	 * 
	 * @param buf       buffer
	 * @param depth     max depth
	 * @param currDepth current depth
	 * @param mode      -1 for text only, 0 for text+HTML, 1 for HTML source
	 * @param pretty    whether to indent and format output
	 */
	protected void buildSrc(StringBuilder buf, int depth, int currDepth, int mode, boolean pretty) {
		// whether to indent and format output
		final boolean fmt = pretty;
		// Example: html(0) writes the root at depth 0 and replaces each child at depth 1 with the
		// marker. The marker is written in every mode, including plain text.
		if (currDepth > depth) {
			if (fmt) {
				prettyIndent(buf, currDepth);
			}
			buf.append("<!-- nanohtml max depth reached -->");
			return;
		}

		// generate data for the node
		if (content != null) {
			// CDATA is written only for HTML output and dropped entirely from both text modes.
			if (type == NodeType.cdata) {
				if (mode > 0) {
					if (fmt) {
						prettyIndent(buf, currDepth);
					}
					buf.append(HTMLParser.START_CDATA);
					buf.append(this.content);
					buf.append(HTMLParser.END_CDATA);
					if (fmt) {
						buf.append('\n');
					}
				}
			}
			else if (type == NodeType.text) {
				if (fmt) {
					prettyIndent(buf, currDepth);
				}
				if (mode >= 0) {
					// escape the text unless plain text output is requested
					appendSafeHTML(buf, content);
				}
				else {
					buf.append(content);
				}
				// A newline is added only when the text has none of its own, so multi-line text is
				// not followed by an extra blank line.
				if (fmt && content.indexOf('\n') < 0) {
					buf.append('\n');
				}
			}
			// Nodes with content never recurse into children, even if some were added.
			return; // whatever was in the content was pushed
		}
		else if (type == NodeType.element) {
			// Tags are written only in mode 1; in text modes the element itself is skipped but its
			// children are still walked below.
			if (mode > 0) {
				// if there is some regular node only convert it to HTML if
				// requested to do so explicitly
				if (fmt) {
					prettyIndent(buf, currDepth);
				}
				buf.append('<');
				buf.append(tag);
				if (attr != null && attr.size() > 0) {
					for (Map.Entry<String, String> e : attr.entrySet()) {
						buf.append(' ');
						buf.append(e.getKey());
						buf.append('=');
						buf.append('"');
						appendSafeHTMLAttr(buf, e.getValue());
						buf.append('"');
					}
				}
				// Only childless XML nodes self-close; XML nodes with children get an end tag
				// after them instead.
				if ((children == null || children.size() == 0) && xmlNode) {
					buf.append('/');
				}
				buf.append('>');
				if (fmt) {
					buf.append('\n');
				}
			}
		}

		if (children != null) {
			for (HTMLNode n : children) {
				n.buildSrc(buf, depth, currDepth + 1, mode, pretty);
			}
		}

		// Closing tags follow the same mode rule as opening tags, so text modes never write them.
		if (type == NodeType.element && mode > 0) {
			// add a closing tag if applicable
			if (this.xmlNode) {
				if (null != this.children && this.children.size() > 0) {
					// we add closing tags as well
					buildEndTag(buf, currDepth, pretty);
				}
			}
			else // html encountered
			{
				// Void elements never get an end tag, whether or not the source had one.
				if (HTMLParser.VOID.contains(this.tag)) {
					// this is a void element, no closing tags are allowed
				}
				else if (!this.closingTagPresent && HTMLParser.TAGS_WITH_OPTIONAL_CLOSING_TAG.contains(this.tag)) {
					// this is a tag with an optional closing tag that was omitted in the source
				}
				else {
					buildEndTag(buf, currDepth, pretty);
				}
			}
		}
	}

	private void buildEndTag(StringBuilder buf, int currDepth, boolean fmt) {
		if (fmt) {
			prettyIndent(buf, currDepth);
		}
		buf.append("</");
		buf.append(this.tag);
		buf.append('>');
		if (fmt) {
			buf.append('\n');
		}
	}

	/**
	 * Two spaces per level, so depth 3 indents by 6 spaces.
	 */
	private void prettyIndent(StringBuilder buf, int currDepth) {
		for (int i = 0; i < currDepth; i++) {
			buf.append("  ");
		}
	}

	/**
	 * Return a copy of the node list
	 */
	List<HTMLNode> children() {
		if (children == null) {
			return Collections.emptyList();
		}
		else {
			// A copy is returned so callers such as innerHTML can iterate while importNode removes
			// each node from this same children list, which would otherwise throw
			// ConcurrentModificationException.
			return new ArrayList<>(children);
		}
	}

	/**
	 * Generate raw HTML down to the given maximum node depth.
	 * 
	 * @param max
	 *            maximum node depth
	 * @return String
	 */
	public String html(int max) {
		StringBuilder buf = new StringBuilder();
		// Mode 1 writes tags and CDATA; text() uses -1 (unescaped) and textHtml() uses 0 (escaped
		// text only).
		buildSrc(buf, max, 0, 1, false);
		return buf.toString();
	}

	/**
	 * Generate raw html taking up to default 1024 nodes in depth. This might be very slow.
	 * 
	 * @return String
	 */
	public String html() {
		return html(1024);
	}

	/**
	 * Generate neatly formatted HTML down to the given maximum node depth.
	 * 
	 * @param max
	 *            maximum node depth
	 * @return String
	 */
	public String prettyHtml(int max) {
		StringBuilder buf = new StringBuilder();
		buildSrc(buf, max, 0, 1, true);
		return buf.toString();
	}

	/**
	 * Generate raw html taking up to default 1024 nodes in depth and setting a flag to generate neatly formatted HTML.
	 * 
	 * @return String
	 */
	public String prettyHtml() {
		return prettyHtml(1024);
	}

	/**
	 * Generate text from the node. Exclude HTML elements and tags.
	 * 
	 * @param maxNodes
	 *            maximum node depth
	 * @return String containing plain text
	 */
	public String text(int maxNodes) {
		StringBuilder buf = new StringBuilder();
		buildSrc(buf, maxNodes, 0, -1, false);
		return buf.toString();
	}

	/**
	 * Generate plain text from the document. Exclude HTML elements and tags.
	 * 
	 * @return String containing plain text
	 */
	public String text() {
		return text(1024);
	}

	/**
	 * Generate only the text with HTML escaping, excluding elements and tags.
	 * 
	 * @param maxNodes
	 *            maximum node depth
	 * @return String
	 */
	public String textHtml(int maxNodes) {
		StringBuilder buf = new StringBuilder();
		buildSrc(buf, maxNodes, 0, 0, false);
		return buf.toString();
	}

	/**
	 * Generate only the text with HTML escaping, up to default 1024 nodes in depth.
	 * 
	 * @return String
	 */
	public String textHtml() {
		return textHtml(1024);
	}

	/**
	 * Set inner HTML for this element by parsing the given HTML and importing the resulting nodes. For other node
	 * types the content is set directly.
	 * 
	 * @param html HTML content
	 */
	public void innerHTML(String html) {
		// Existing children are kept; parsed nodes are appended after them.
		if (type == NodeType.element || type == NodeType.document) {
			HTMLNode node2 = new HTMLParser().parse(html);
			for (HTMLNode n : node2.children()) {
				this.importNode(n);
			}
		}
		else {
			content = html;
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("{Node,#");
		buf.append(type);
		if (tag != null) {
			buf.append(",tag=");
			buf.append(tag);
		}
		if (attr != null) {
			buf.append(",attr=");
			buf.append(attr);
		}
		if (children != null) {
			buf.append(",children=");
			buf.append(children.size());
		}
		buf.append("}");
		return buf.toString();
	}
}
