/*
 * parse builds a DOM, then narrows a list of elements one path segment at a time with children(),
 * starting from the root; the last list is the set of items. Each item stores its attributes first
 * and its child elements' text second, so a child element with an attribute's name overwrites it.
 */
package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns an XML feed into items. dataRootPath names the item elements by element names separated
 * with "/" or ".", e.g. "rss/channel/item" (the root element's name may lead the path or be left
 * out); an empty path means every child element of the root. Each item becomes a FeedContent
 * holding its attributes and the text of its child elements, keyed by their names.
 */
public class XmlFeedParser {

	/**
	 * Returns the items (an empty list when none match), or null when the stream is not XML.
	 */
	public ArrayList<FeedContent> parse(InputStream xml, String dataRootPath) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
			ArrayList<Element> current = new ArrayList<Element>();
			current.add(root);
			String[] names = dataRootPath != null ? dataRootPath.split("[./]") : new String[0];
			// Stays true until the first non-empty segment is seen; only that segment may match
			// the root's name and be skipped.
			boolean first = true;
			for (String name : names) {
				if (name.length() == 0)
					continue;
				if (first && name.equals(root.getNodeName())) {
					first = false;
					continue;
				}
				first = false;
				// Each step keeps every match at that level, so several parents give their
				// children parent by parent, in document order. Example: "rss/channel/item" skips
				// rss, keeps the channel children of the root, then their item children.
				current = children(current, name);
			}
			// A null or empty path leaves first true, so the items are the root's direct children.
			// A path of only the root's name sets first false, leaving the root itself as the
			// single item.
			if (first)
				current = children(current, null);

			ArrayList<FeedContent> items = new ArrayList<FeedContent>();
			for (Element item : current) {
				FeedContent content = new FeedContent();
				NamedNodeMap attributes = item.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					content.strings.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
				ArrayList<Element> parents = new ArrayList<Element>();
				parents.add(item);
				// Only direct child elements count; each one's whole text, including that of
				// nested elements, is trimmed into the value.
				for (Element field : children(parents, null)) {
					content.strings.put(field.getNodeName(), field.getTextContent().trim());
				}
				items.add(content);
			}
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	//Child elements of the given elements, only those with the name unless it is null
	protected ArrayList<Element> children(ArrayList<Element> parents, String name) {
		ArrayList<Element> result = new ArrayList<Element>();
		for (Element parent : parents) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Text, comment and other non-element nodes are skipped, and names must match
				// exactly, prefix included.
				if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
					result.add((Element) node);
				}
			}
		}
		return result;
	}
}
