/*
 * Converts a Markdown page into an XHTML DOM document. The text is read while recording where each
 * line starts, parsed by flexmark and rendered to HTML, then wrapped in an XHTML prolog whose head
 * gets a title and meta elements taken from YAML front matter. The wrapped text is parsed by
 * LoaderImpl, and a parse error is rethrown with a few lines of the generated XHTML around the
 * failing line. The parsed tree is then walked three times: source offsets become line and column
 * locations, bare anchors hand their id to a neighbour, and table captions move to the front of
 * their table.
 */
package com.obdelio.ebookc.load.markdown;

import com.vladsch.flexmark.ast.NodeVisitor;
import com.vladsch.flexmark.ast.VisitHandler;
import com.vladsch.flexmark.ast.Visitor;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterNode;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.NodeLocation;
import com.obdelio.ebookc.process.EntityResolverImpl;
import com.obdelio.ebookc.process.PageLoader;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXParseException;

public final class MarkdownLoader implements PageLoader
{
    /**
     * Namespace declared on the generated root element and used to find caption children of
     * tables.
     */
    private static final String XHTML_NS_URI =
	"http://www.w3.org/1999/xhtml";

    private final Parser parser;
    private final HtmlRenderer htmlRenderer;
    private Console console;
    /**
     * When left null, load() falls back to EntityResolverImpl.INSTANCE.
     */
    private EntityResolver entityResolver;

    public MarkdownLoader(
	Parser parser, HtmlRenderer htmlRenderer)
    {
	this.parser = parser;
	this.htmlRenderer = htmlRenderer;
    }

    public void setConsole(Console console)
    {
	this.console = console;
    }

    public Console getConsole()
    {
	return console;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
	this.entityResolver = resolver;
    }

    public EntityResolver getEntityResolver()
    {
	return entityResolver;
    }

    ///////////////////////////////////////////////////////////////////////
    // PageLoader

    public Document load(File file) 
	throws IOException
    {
	// Goes through the URL overload so that file and URL input share one path and the same system
	// id.
	return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url)
	throws IOException
    {
	// The stream is opened here and closed in the finally block, even when parsing throws.
	InputStream in = new BufferedInputStream(URLUtil.openStreamNoCache(url));

	try {
	    return load(in, url);
	} finally {
	    in.close();
	}
    }

    /**
     * The caller owns the stream; this method does not close it.
     */
    public Document load(InputStream in, URL url)
	throws IOException
    {
	Reader reader = XMLUtil.createReader(in, "UTF-8", null);

	ArrayList<Integer> newlineOffsets = new ArrayList<Integer>();
	String content = readAll(reader, newlineOffsets);

	com.vladsch.flexmark.ast.Document ast = parser.parse(content);

	// ---

	int[] sortedNewlineOffsets = new int[newlineOffsets.size()];
	{
	    // readAll appends offsets in increasing order, so the array is already sorted as
	    // Arrays.binarySearch in fixNodeLocations requires.
	    int k = 0;
	    for (int offset : newlineOffsets) {
		sortedNewlineOffsets[k++] = offset;
	    }
	}

	// ---

	String bodyContent = htmlRenderer.render(ast);

	// Create a result buffer with enough room for the prolog, the body
	// and the epilog.
	StringBuilder sb = new StringBuilder(
	    (int) (1.5 * bodyContent.length()));

	// The head is left open so that the title and the meta elements can be added before it is
	// closed.
	sb.append("<?xml version='1.0' encoding='UTF-8'?>\n" +
	    "<!DOCTYPE html  PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
	    "<html xmlns=\"" + XHTML_NS_URI + "\">\n" +
	    "<head>");

	// A one-element array lets the anonymous visitor assign the title; "???" remains when no front
	// matter key is named title.
	final String[] title = {"???"};
	// Recorded before any meta element is appended, so the title ends up first in the head.
	int insertionPoint = sb.length();

	VisitHandler visitHandler = new VisitHandler(YamlFrontMatterNode.class,
	    new Visitor<YamlFrontMatterNode>() {
		@Override
		public void visit(YamlFrontMatterNode node) {
		    String key = node.getKey();

		    // Each value of a key is handled separately: a title key keeps only its last value,
		    // and any other key yields one meta element per value.
		    for (String value : node.getValues()) {
			value = yamlToXML(value);

			// What if the document has multiple title.
			// Choose the latter.
			if ("title".equals(key)) {
			    title[0] = value;
			} else {
			    sb.append("<meta name=\""); 
			    // The key is escaped here, while the value was already unquoted and escaped by
			    // yamlToXML.
			    XMLText.escapeXML(key, sb);
			    
			    sb.append("\" content=\"");
			    sb.append(value);
			    sb.append("\" />\n");
			}
		    }
		}
	    });

	new NodeVisitor(visitHandler).visit(ast);

	// If there is no front matter at all or if it does not have a valid
	// "title" property, set an (ugly) placeholder title.
	sb.insert(insertionPoint, "</title>\n");
	// All three inserts use the same position, so they are done in reverse order to produce
	// "<title>value</title>" followed by a newline.
	sb.insert(insertionPoint, title[0]);
	sb.insert(insertionPoint, "<title>");

	sb.append("</head><body>\n");
	sb.append(bodyContent);
	sb.append("\n</body></html>");

	// ---

	String xhtml = sb.toString();

	// The global element-pointer flag is switched off for this parse only and restored in the
	// finally block, even when loading fails.
	boolean addingElementPointer = LoaderImpl.isAddingElementPointer();
	LoaderImpl.setAddingElementPointer(false);

	LoaderImpl loader = new LoaderImpl(false, console);
	loader.setEntityResolver(
	    entityResolver != null ? entityResolver : EntityResolverImpl.INSTANCE);

	// Parse XHTML.

	Document doc;

	try {
	    // Encoded as UTF-8 to match the encoding named in the XML declaration.
	    doc = loader.load(new ByteArrayInputStream(xhtml.getBytes("UTF-8")),
		url);
	} catch (IOException e) {
	    // Add the XHTML context of the error to the exception.

	    int line = -1;
	    // Only SAXParseException causes get context; their line numbers refer to the generated
	    // XHTML, not to the Markdown source.
	    Throwable cause = e.getCause();

	    if (cause instanceof SAXParseException) {
		SAXParseException saxe = (SAXParseException) cause;
		line = saxe.getLineNumber();

		if (line > 0) {
		    // copyLines returns null when the line lies outside the text, and then the original
		    // exception is rethrown.
		    String text = copyLines(xhtml, line);

		    if (text != null) {
			StringBuilder problem = new StringBuilder();

			// Append the context in which the error occurred.

			problem.append('\n');
			problem.append("---");
			problem.append('\n');
			problem.append(text);
			problem.append('\n');
			problem.append("---");

			// The message is the formatted SAX error followed by the context lines between "---"
			// markers; the SAX exception stays the cause.
			throw new IOException(
			    LoaderImpl.format(saxe) + problem.toString(), saxe);
		    }
		}
	    }

	    throw e;
	} finally {
	    LoaderImpl.setAddingElementPointer(addingElementPointer);
	}

	Element rootElt = doc.getDocumentElement();
	fixNodeLocations(rootElt, sortedNewlineOffsets);

	simplifyAnchors(rootElt);

	// Move the <caption> of tables to the *beginning* of the table.
	moveTableCaptions(rootElt);

	return doc;
    }

    /**
     * Reads the whole text and records the start offset of every line in characters. For
     * "ab\ncd\n" the offsets are [0, 3, 6]; a trailing newline adds an offset equal to the text
     * length.
     */
    private static String readAll(Reader in, List<Integer> newlineOffsets)
	throws IOException
    {
	// The first line number is 1. The corresponding offset is 0.
	// This is useful in fixNodeLocations() below.
	newlineOffsets.add(0);

	StringBuilder sb = new StringBuilder();
	int offset = 0;

	char[] cbuf = new char[64*1024];
	int n;

	while ((n = in.read(cbuf, 0, cbuf.length)) != -1) {
	    if (n > 0) {
		for (int i = 0; i < n; ++i) {
		    if (cbuf[i] == '\n') {
			// offset+i+1 is the index just past the newline, that is the start of the next line.
			newlineOffsets.add(offset+i+1);
		    }
		}

		sb.append(cbuf, 0, n);
		offset += n;
	    }
	}

	return sb.toString();
    }

    private static String copyLines(String xml, int line)
    {
	int lineNumber;

	if (line > 0) {
	    lineNumber = line - 1;
	} else {
	    lineNumber = line;
	}

	// For line=4, copy lines #3, #4 and #5.

	{
	    int firstLine = lineNumber;

	    if (lineNumber > 0) {
		--firstLine;
	    }
	    lineNumber += 2;

	    int lineOffset = -1;
	    int firstLineOffset = -1;
	    int lastLineOffset = -1;
	    int currentLineNumber = -1;

	    do {
		++lineOffset;
		++currentLineNumber;

		if (currentLineNumber == firstLine) {
		    firstLineOffset = lineOffset;
		}

		if (currentLineNumber == lineNumber) {
		    lastLineOffset = lineOffset;
		    break;
		}
	    } while ((lineOffset = xml.indexOf('\n', lineOffset)) >= 0);

	    // The last line may be past the end of the text.

	    if (firstLineOffset >= 0 && lastLineOffset < 0) {
		// The window may run past the end of the text; the copy then stops at the end.
		lastLineOffset = xml.length();
	    }

	    // When the first line was never reached, nothing is copied and null is returned.
	    if (firstLineOffset >= 0 && lastLineOffset > firstLineOffset) {
		return xml.substring(firstLineOffset, lastLineOffset);
	    }
	}

	return null;
    }

    /**
     * A value wrapped in single quotes has them stripped as is, while a double-quoted value goes
     * through StringUtil.unquote. Values shorter than two characters are not unquoted.
     */
    private static String yamlToXML(String content)
    {
	// Unquote the value, then collapse its whitespace and escape it.

	int length;

	if ((length = content.length()) >= 2) {
	    char startChar = content.charAt(0);
	    char endChar = content.charAt(length - 1);

	    if (startChar == '\'' && endChar == '\'') {
		content = content.substring(1, length-1);
	    } else if (startChar == '"' && endChar == '"') {
		content = StringUtil.unquote(content);
	    }
	}

	content = XMLText.collapseWhiteSpace(content);
	return XMLText.escapeXML(content);
    }

    private static void fixNodeLocations(Element elt, int[] newlineOffsets)
    {
	// The source offset of the element, if any. The attribute itself is
	// removed.
	String offsetStr = elt.getAttributeNS(null, "data-source-position");

	if (offsetStr.length() > 0) {
	    // The attribute is removed whether or not the element carries a location.
	    elt.removeAttributeNS(null, "data-source-position");
	} else {
	    offsetStr = null;
	}

	// Only elements that already carry location user data get updated; the system id is kept from
	// it.
	NodeLocation loc = (NodeLocation) elt.getUserData("NODE_LOCATION");

	if (loc != null) {
	    // --- Compute the real location, i.e. the location of elt
	    // encoded in offsetStr.

	    int line = -1;
	    int column = -1;

	    if (offsetStr != null) {
		// Offset is sometimes an interval, like "374-376". Get rid of
		// the upper part.
		int k = offsetStr.indexOf('-');

		// k > 0 so that a leading minus sign is not read as a range; the resulting negative number
		// fails the offset >= 0 check.
		if (k > 0) {
		    offsetStr = offsetStr.substring(0, k);
		}

		int offset = -1;

		try {
		    // An unparsable offset leaves -1, so the location is stored with line and column -1.
		    offset = Integer.parseInt(offsetStr);
		} catch (NumberFormatException ignored) {}

		if (offset >= 0) {
		    // Find the line containing offset.
		    k = Arrays.binarySearch(newlineOffsets, offset);

		    if (k >= 0) {
			line = k + 1;
			column = 1;

		    } else {
			k = -(k + 1);

			if (--k >= 0) {
			    line = k + 1;
			    column = 1 + (offset - newlineOffsets[k]);
			}
		    }
		}
	    }

	    elt.setUserData("NODE_LOCATION",
		new NodeLocation(loc.systemId, line, column, null),
		DOMUtil.COPY_USER_DATA);
	}

	Node child = elt.getFirstChild();

	while (child != null) {
	    if (child.getNodeType() == Node.ELEMENT_NODE) {
		fixNodeLocations((Element) child, newlineOffsets);
	    }

	    child = child.getNextSibling();
	}
    }

    /**
     * Rewrites anchor elements and does not descend into them. name becomes id unless an id
     * exists, and name is always dropped. An anchor with no href and only blank text is removed if
     * no attributes remain. Otherwise its id moves to the parent when the anchor is the parent's
     * first non-blank node and the parent has no id, or else to the next non-blank node if that is
     * an element without an id.
     */
    private static void simplifyAnchors(Element elt)
    {
	// Matches by local name only, in any namespace.
	if ("a".equals(elt.getLocalName())) {
	    // Always produce id="..." rather than name="...".
	    String id = elt.getAttributeNS(null, "id");
	    String name = elt.getAttributeNS(null, "name");

	    if (name.length() > 0) {
		// An existing id="..." wins.

		if (id.length() == 0) {
		    elt.setAttributeNS(null, "id", name);
		    id = name;
		}

		elt.removeAttributeNS(null, "name");
	    }

	    // Pseudo internal element used as an anchor marker.
	    if (elt.getAttributeNS(null, "href").length() == 0 &&
		XMLText.collapseWhiteSpace(elt.getTextContent()).length() == 0
	       )
	    {
		Element parent = getParentElement(elt);

		if (id.length() == 0) {
		    // Entirely useless element. Remove it.
		    NamedNodeMap attrs = elt.getAttributes();

		    // An anchor that still has other attributes, such as a class, is kept.
		    if ((attrs == null || attrs.getLength() == 0) &&
			parent != null)
		    {
			    parent.removeChild(elt);
		    }

		// Pseudo internal element that has a useful @id.
		} else if (getPreviousNode(elt) == null && parent != null &&
		parent.getAttributeNS(null, "id").length() == 0) {
		    parent.setAttributeNS(null, "id", id);
		    parent.removeChild(elt);

		} else {
		    // If the next node is text, or an element that already has an id, the anchor stays
		    // where it is.
		    Node next = getNextNode(elt);

		    if (next != null && next.getNodeType() == Node.ELEMENT_NODE
			&& ((Element) next)
			.getAttributeNS(null, "id").length() == 0  &&    
			parent != null)
		    {
			((Element) next).setAttributeNS(null, "id", id);
			parent .removeChild(elt);
		    }
		}
	    }

	    return;
	}

	Node child = elt.getFirstChild();

	while (child != null) {
	    // The next sibling is taken before recursing because the recursive call may remove the
	    // child, which leaves it without siblings.
	    Node next = child.getNextSibling();

	    if (child.getNodeType() == Node.ELEMENT_NODE) {
		simplifyAnchors((Element) child);
	    }

	    child = next;
	}
    }

    /**
     * Returns null when the parent is the document node, that is for the root element.
     */
    private static Element getParentElement(Node node)
    {
	assert(node != null);

	Node parent = node.getParentNode();

	if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
	    return (Element) parent;
	} else {
	    return null;
	}
    }

    /**
     * Skips whitespace-only text and node types other than text and element, such as comments,
     * returning the nearest meaningful earlier sibling.
     */
    private static Node getPreviousNode(Node node)
    {
	assert(node != null);

	node = node.getPreviousSibling();

	while (node != null) {
	    switch (node.getNodeType()) {
	    case Node.TEXT_NODE:
		if (XMLText.collapseWhiteSpace(
		    node.getTextContent()).length() > 0) 
		{
		    return node;
		}
		break;

	    case Node.ELEMENT_NODE:
		return node;
	    }

	    node = node.getPreviousSibling();
	}

	return null;
    }

    /**
     * Mirror of getPreviousNode, scanning forward through the following siblings.
     */
    private static Node getNextNode(Node node)
    {
	assert(node != null);

	node = node.getNextSibling();

	while (node != null) {
	    switch (node.getNodeType()) {
	    case Node.TEXT_NODE:
		if (XMLText.collapseWhiteSpace(
		    node.getTextContent()).length() > 0) 
		{
		    return node;
		}
		break;

	    case Node.ELEMENT_NODE:
		return node;
	    }

	    node = node.getNextSibling();
	}

	return null;
    }

    /**
     * Makes the caption found by DOMUtil.getChildElementByName the first child of its table; a
     * table's own subtree is not searched further.
     */
    private static void moveTableCaptions(Element elt)
    { 
	if ("table".equals(elt.getLocalName())) {
	    Element caption = DOMUtil.getChildElementByName(
		elt, XHTML_NS_URI, "caption");

	    if (caption != null) {
		elt.removeChild(caption);
		elt.insertBefore(caption, elt.getFirstChild());
	    }

	    return;
	}

	// Recursion continues only through elements that are not tables.
	Node child = elt.getFirstChild();

	while (child != null) {
	    if (child.getNodeType() == Node.ELEMENT_NODE) {
		moveTableCaptions((Element) child);
	    }

	    child = child.getNextSibling();
	}
    }
}
