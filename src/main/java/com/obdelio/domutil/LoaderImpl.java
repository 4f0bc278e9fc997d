/*
 * Parses XML from a stream with SAX and builds the DOM Document by hand, so that each element
 * carries a NodeLocation user-data value with its system ID, line, column and an optional element
 * pointer. load configures the reader and passes it one Handler, which serves as content, error
 * and lexical handler. Handler keeps the current node and two parallel stacks, pointers and child
 * counts. It pushes onto both on each start tag and pops both on each end tag. Warnings and
 * recoverable errors go to the Console, while fatal errors stop the parse and come back as an
 * IOException.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public final class LoaderImpl
{
    /**
     * Shared by every loader in the process. Each Handler copies it once when it is created, so
     * changing it during a parse does not affect that parse.
     */
    private static boolean addingElementPointer = true;

    private final boolean validate;
    private final Console console;
    private EntityResolver entityResolver;

    public LoaderImpl(boolean validate, Console console)
    {
	this.validate = validate;
	this.console = console;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
	this.entityResolver = resolver;
    }

    public static boolean isAddingElementPointer()
    {
	return addingElementPointer;
    }

    public static void setAddingElementPointer(boolean adding)
    {
	addingElementPointer = adding;
    }

    /**
     * Produces systemId:line:column: message, for example file:/pages/page.md:3:12: followed by
     * the parser's own text.
     */
    public static String format(SAXParseException e)
    {
	return e.getSystemId() + ":" + e.getLineNumber() + ":" +
	    e.getColumnNumber() + ": " + e.getMessage();
    }

    public Document load(InputStream in, URL url)
	throws IOException
    {
	InputSource input = new InputSource(in);
	input.setSystemId(url.toExternalForm());

	try {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setValidating(validate);

	    XMLReader reader = factory.newSAXParser().getXMLReader();
	    // The handler fills a fresh empty document, and the URL's external form becomes the system
	    // ID stamped into every NodeLocation.
	    Handler handler = new Handler(
		DocumentBuilderFactory.newInstance().newDocumentBuilder()
		.newDocument(), input.getSystemId());
	    reader.setContentHandler(handler);
	    reader.setErrorHandler(handler);
	    // Without this property, comment, startDTD and endDTD are never called.
	    reader.setProperty("http://xml.org/sax/properties/lexical-handler",
			       handler);
	    if (entityResolver != null) {
		reader.setEntityResolver(entityResolver);
	    }

	    reader.parse(input);
	    return handler.doc;
	} catch (SAXParseException e) {
	    throw new IOException(format(e), e);
	} catch (SAXException | ParserConfigurationException e) {
	    throw new IOException(e);
	}
    }

    private final class Handler extends DefaultHandler2
    {
	final Document doc;
	private final String systemId;
	private final boolean addingPointer = addingElementPointer;
	private Locator locator;
	private Node current;
	private boolean inDTD;
	/**
	 * pointers and childCounts hold one entry for the document plus one for each open element; the
	 * top count is the number of element children seen so far at that level.
	 */
	private final ArrayList<String> pointers = new ArrayList<String>();
	private final ArrayList<Integer> childCounts = new ArrayList<Integer>();

	Handler(Document doc, String systemId)
	{
	    this.doc = doc;
	    this.systemId = systemId;
	    current = doc;
	    pointers.add("");
	    childCounts.add(0);
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
	    this.locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
				 Attributes attrs)
	{
	    // SAX reports no namespace as an empty string, while DOM expects null.
	    Element elt = doc.createElementNS(uri.isEmpty() ? null : uri, qName);

	    for (int i = 0; i < attrs.getLength(); ++i) {
		String attrURI = attrs.getURI(i);
		elt.setAttributeNS(attrURI.isEmpty() ? null : attrURI,
				   attrs.getQName(i), attrs.getValue(i));
	    }

	    int last = childCounts.size() - 1;
	    int count = childCounts.get(last) + 1;
	    childCounts.set(last, count);
	    // Example: the root is the document's first element child, so it gets /1; the second
	    // element child of the root gets /1/2.
	    String pointer = pointers.get(last) + "/" + count;
	    pointers.add(pointer);
	    childCounts.add(0);

	    elt.setUserData("NODE_LOCATION",
		new NodeLocation(systemId, locator.getLineNumber(),
				 locator.getColumnNumber(),
				 addingPointer ? pointer : null),
		DOMUtil.COPY_USER_DATA);

	    current.appendChild(elt);
	    current = elt;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
	    pointers.remove(pointers.size() - 1);
	    childCounts.remove(childCounts.size() - 1);
	    // Popping both stacks keeps them at the depth of the open elements, so the next sibling
	    // continues its parent's count.
	    current = current.getParentNode();
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
	    // SAX may split one run of text over several calls; appending to a trailing text node
	    // keeps that run as a single node.
	    Node last = current.getLastChild();

	    if (last != null && last.getNodeType() == Node.TEXT_NODE) {
		((Text) last).appendData(new String(ch, start, length));
	    } else {
		current.appendChild(doc.createTextNode(new String(ch, start, length)));
	    }
	}

	@Override
	public void comment(char[] ch, int start, int length)
	{
	    // Comments inside the DTD are skipped so they do not land in the document tree.
	    if (!inDTD) {
		current.appendChild(doc.createComment(new String(ch, start, length)));
	    }
	}

	@Override
	public void startDTD(String name, String publicId, String systemId)
	{
	    inDTD = true;
	}

	@Override
	public void endDTD()
	{
	    inDTD = false;
	}

	@Override
	public void warning(SAXParseException e)
	{
	    show(e, Console.MessageType.WARNING);
	}

	@Override
	public void error(SAXParseException e)
	{
	    show(e, Console.MessageType.ERROR);
	}

	private void show(SAXParseException e, Console.MessageType type)
	{
	    // Without a console, warnings and non-fatal errors are dropped and parsing goes on.
	    if (console != null) {
		console.showMessage(format(e), type);
	    }
	}
    }
}
