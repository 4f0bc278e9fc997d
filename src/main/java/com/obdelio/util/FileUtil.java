/*
 * Turns a file into a file: URL, resolving a relative path against the current directory first.
 */
package com.obdelio.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileUtil
{
    public static URL fileToURL(File file)
	throws MalformedURLException
    {
	return file.getAbsoluteFile().toURI().toURL();
    }
}
