package com.welvavia.nanohtml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of a parsed document. It indexes every node registered with it by tag and by id, and keeps
 * its text and CDATA nodes.
 */
public class HTMLDoc extends HTMLNode {

	final Map<String, List<HTMLNode>> byTag = new HashMap<>();
	final Map<String, HTMLNode> byId = new HashMap<>();
	final List<HTMLNode> textNodes = new ArrayList<>();

	public HTMLDoc() {
		super(NodeType.document);
		owner = this;
	}

	/**
	 * Registers the node and its children with this document.
	 */
	void register(HTMLNode node) {
		node.owner = this;
		if (node.type == NodeType.element) {
			List<HTMLNode> list = byTag.get(node.tag);
			if (list == null) {
				list = new ArrayList<>();
				byTag.put(node.tag, list);
			}
			list.add(node);
			String id = node.getAttr("id");
			if (id != null) {
				byId.put(id, node);
			}
		}
		else if (node.type == NodeType.text || node.type == NodeType.cdata) {
			textNodes.add(node);
		}
		for (HTMLNode child : node.children()) {
			register(child);
		}
	}

	/**
	 * Removes the node and its children from this document's indexes.
	 */
	void unregister(HTMLNode node) {
		node.owner = null;
		List<HTMLNode> list = byTag.get(node.tag);
		if (list != null) {
			list.remove(node);
		}
		String id = node.getAttr("id");
		if (id != null && byId.get(id) == node) {
			byId.remove(id);
		}
		textNodes.remove(node);
		for (HTMLNode child : node.children()) {
			unregister(child);
		}
	}
}
