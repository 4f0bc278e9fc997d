/*
 * Helpers for DOM trees: a user-data handler that carries values such as node locations onto
 * cloned or imported nodes, and a lookup of a direct child element by namespace and local name.
 */
package com.obdelio.domutil;

import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

public final class DOMUtil
{
    /**
     * The handler registers itself again on dst, so the data also follows later copies of the
     * copy.
     */
    public static final UserDataHandler COPY_USER_DATA = new UserDataHandler() {
	public void handle(short operation, String key, Object data,
			   Node src, Node dst) {
	    if (operation == NODE_CLONED || operation == NODE_IMPORTED) {
		dst.setUserData(key, data, this);
	    }
	}
    };

    public static Element getChildElementByName(Element parent,
						String namespace,
						String localName)
    {
	for (Node child = parent.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child.getNodeType() == Node.ELEMENT_NODE &&
		localName.equals(child.getLocalName()) &&
		Objects.equals(namespace, child.getNamespaceURI())) {
		return (Element) child;
	    }
	}

	return null;
    }
}
