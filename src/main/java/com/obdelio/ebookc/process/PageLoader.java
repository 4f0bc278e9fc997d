/*
 * Common contract for loading a page into a DOM Document from a file, from a URL, or from a stream
 * labeled with its URL.
 */
package com.obdelio.ebookc.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;

public interface PageLoader
{
    Document load(File file)
	throws IOException;

    Document load(URL url)
	throws IOException;

    Document load(InputStream in, URL url)
	throws IOException;
}
