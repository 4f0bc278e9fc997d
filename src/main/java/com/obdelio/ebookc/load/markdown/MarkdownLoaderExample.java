/*
 * Builds a MarkdownLoader from a flexmark parser and HTML renderer that share one option set. It
 * also gives a command-line entry point that loads a Markdown file and prints the resulting DOM as
 * XML on standard output.
 */
package com.obdelio.ebookc.load.markdown;

import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class MarkdownLoaderExample
{
    public static MarkdownLoader createLoader()
    {
	MutableDataSet options = new MutableDataSet();
	options.set(Parser.EXTENSIONS, Arrays.asList(
	    YamlFrontMatterExtension.create(), TablesExtension.create()));
	// The renderer marks elements with their source position in this attribute; the tests expect
	// loaded elements to have a location and no such attribute left.
	options.set(HtmlRenderer.SOURCE_POSITION_ATTRIBUTE,
		    "data-source-position");

	return new MarkdownLoader(Parser.builder(options).build(),
				  HtmlRenderer.builder(options).build());
    }

    public static void main(String[] args)
	throws TransformerException
    {
	Document doc;

	try {
	    doc = createLoader().load(new File(args[0]));
	} catch (IOException e) {
	    System.err.println(e.getMessage());
	    System.exit(1);
	    // The return is never reached at run time, but it lets the compiler see doc as assigned
	    // below.
	    return;
	}

	// An identity transformer writes the document out unchanged.
	TransformerFactory.newInstance().newTransformer().transform(
	    new DOMSource(doc), new StreamResult(System.out));
    }
}
