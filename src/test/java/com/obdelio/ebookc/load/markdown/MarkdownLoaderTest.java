/*
 * Tests MarkdownLoader, built by MarkdownLoaderExample, through files, URLs and in-memory streams.
 * It checks the XHTML document that comes back: front-matter title and meta elements, NodeLocation
 * user data, anchor-to-id conversion, table captions, parse-error messages and entity resolution.
 * Streams are labeled with a fixed file URL, and the tests expect that URL back as the system ID
 * in locations and error messages.
 */
package com.obdelio.ebookc.load.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.NodeLocation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class MarkdownLoaderTest
{
    private static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static URL pageURL()
	throws IOException
    {
	return new URL("file:/pages/page.md");
    }

    private static Document load(MarkdownLoader loader, String markdown)
	throws IOException
    {
	return loader.load(new ByteArrayInputStream(
	    markdown.getBytes(StandardCharsets.UTF_8)), pageURL());
    }

    private static Document load(String markdown)
	throws IOException
    {
	return load(MarkdownLoaderExample.createLoader(), markdown);
    }

    /**
     * getElementsByTagNameNS lists matches in document order; item returns null past the end,
     * which is how metas knows to stop.
     */
    private static Element element(Document doc, String localName, int index)
    {
	return (Element) doc.getElementsByTagNameNS(XHTML_NS_URI, localName)
	    .item(index);
    }

    private static String metas(Document doc)
    {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; element(doc, "meta", i) != null; ++i) {
	    Element meta = element(doc, "meta", i);
	    sb.append(meta.getAttribute("name")).append('=')
		.append(meta.getAttribute("content")).append(';');
	}
	return sb.toString();
    }

    @Test
    public void loadsFileURLAndStream()
	throws IOException
    {
	File file = folder.newFile("page.md");
	Files.write(file.toPath(), "# Hello\n".getBytes(StandardCharsets.UTF_8));
	MarkdownLoader loader = MarkdownLoaderExample.createLoader();

	// All three load paths must give the same structure: an XHTML html root with the heading
	// inside body.
	for (Document doc : new Document[] {
		loader.load(file), loader.load(file.toURI().toURL()),
		load(loader, "# Hello\n")}) {
	    Element html = doc.getDocumentElement();
	    assertEquals("html", html.getLocalName());
	    assertEquals(XHTML_NS_URI, html.getNamespaceURI());
	    assertEquals("Hello", element(doc, "h1", 0).getTextContent());
	    assertEquals("body", element(doc, "h1", 0).getParentNode().getLocalName());
	}
    }

    @Test
    public void frontMatterGivesTitleAndMeta()
	throws IOException
    {
	// Expects the doubled space in the title collapsed to one and the ampersand kept as plain text
	// in the meta content; the title itself is not listed as a meta.
	Document doc = load("---\ntitle: My  page\nauthor: Ann & Bob\n---\n\nText\n");
	assertEquals("My page", element(doc, "title", 0).getTextContent());
	assertEquals("author=Ann & Bob;", metas(doc));
    }

    @Test
    public void frontMatterRules()
	throws IOException
    {
	// Expects the later title to win after quote removal and unescaping, single quotes stripped,
	// and one meta for each list item.
	Document doc = load("---\ntitle: First\ntitle: \"A \\\"quoted\\\" one\"\n" +
	    "subject: 'single'\nkeywords:\n  - one\n  - two\n---\n");
	assertEquals("A \"quoted\" one", element(doc, "title", 0).getTextContent());
	assertEquals("subject=single;keywords=one;keywords=two;", metas(doc));

	// A page without front matter gets ??? as its title, and a leading byte-order mark does not
	// hide the front matter.
	assertEquals("???", element(load("Text\n"), "title", 0).getTextContent());
	assertEquals("Bom", element(load("\uFEFF---\ntitle: Bom\n---\n"), "title", 0)
	    .getTextContent());
    }

    private static void assertLocation(Element elt, int line, int column)
	throws IOException
    {
	NodeLocation loc = (NodeLocation) elt.getUserData("NODE_LOCATION");
	assertEquals(pageURL().toExternalForm(), loc.systemId);
	assertEquals(line + ":" + column, loc.lineNumber + ":" + loc.columnNumber);
	// The source-position attribute added by the renderer must be gone from the loaded element.
	assertFalse(elt.hasAttribute("data-source-position"));
    }

    @Test
    public void elementsGetMarkdownLocations()
	throws IOException
    {
	Document doc = load("# Head\n\nSome *em* text\n");
	assertLocation(element(doc, "p", 0), 3, 1);
	assertLocation(element(doc, "em", 0), 3, 7);
	assertLocation(element(doc, "body", 0), -1, -1);
    }

    @Test
    public void anchorNamesBecomeIds()
	throws IOException
    {
	// A named empty anchor is dropped, and its name becomes the id of the next element: the
	// paragraph after a block anchor, or the em after an inline one.
	Document doc = load("<a name=\"top\"></a>\n\nText <a name=\"n\"></a>*em*\n");
	assertEquals("top", element(doc, "p", 0).getAttribute("id"));
	assertEquals("n", element(doc, "em", 0).getAttribute("id"));
	assertNull(element(doc, "a", 0));
    }

    @Test
    public void anchorRules()
	throws IOException
    {
	// Inside the div, the name goes to the following span; an anchor with an id keeps it and loses
	// its name; an anchor with neither is removed.
	Document doc = load("<div id=\"d\"><a name=\"x\"></a><span>s</span></div>\n\n" +
	    "One <a id=\"i\" name=\"n\"></a> two <a></a> three\n");
	assertEquals("x", element(doc, "span", 0).getAttribute("id"));
	Element anchor = element(doc, "a", 0);
	assertEquals("i", anchor.getAttribute("id"));
	assertFalse(anchor.hasAttribute("name"));
	assertNull(element(doc, "a", 1));
    }

    @Test
    public void tableCaptionComesFirst()
	throws IOException
    {
	// The bracketed line after the table must become its caption, placed as the table's first
	// child.
	Element table = element(load("| a |\n|---|\n| 1 |\n[The caption]\n"), "table", 0);
	assertEquals("caption", table.getFirstChild().getLocalName());
	assertEquals("The caption", table.getFirstChild().getTextContent());
    }

    @Test
    public void malformedHtmlShowsXhtmlLines()
	throws IOException
    {
	// An unclosed br is not well-formed XHTML, so loading fails; the message must start with the
	// page URL and include, after a --- separator, the generated XHTML line.
	try {
	    load("Text<br>more\n");
	    fail();
	} catch (IOException e) {
	    assertTrue(e.getCause() instanceof SAXParseException);
	    assertTrue(e.getMessage(), e.getMessage().startsWith("file:/pages/page.md:"));
	    assertTrue(e.getMessage(), e.getMessage().contains("\n---\n"));
	    assertTrue(e.getMessage(), e.getMessage().contains("Text<br>more</p>"));
	}
	// The shared element-pointer flag must still be set after the failed load.
	assertTrue(LoaderImpl.isAddingElementPointer());
    }

    @Test
    public void entitiesResolveWithoutNetwork()
	throws IOException
    {
	// These named entities resolve from the built-in declarations.
	assertEquals("\u00A0\u00A9",
	    element(load("<div>&nbsp;&copy;</div>\n"), "div", 0).getTextContent());

	MarkdownLoader loader = MarkdownLoaderExample.createLoader();
	// A custom resolver set on the loader supplies the DTD, so its declaration of book is the one
	// used.
	loader.setEntityResolver((publicId, systemId) ->
	    new InputSource(new StringReader("<!ENTITY book \"B\">")));
	assertEquals("B", element(load(loader, "<div>&book;</div>\n"), "div", 0)
	    .getTextContent());
    }
}
