/*
 * Opens a URL's content with caching turned off, so a resource that changed since an earlier read
 * is fetched again rather than served from a cache.
 */
package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class URLUtil
{
    public static InputStream openStreamNoCache(URL url)
	throws IOException
    {
	URLConnection connection = url.openConnection();
	connection.setUseCaches(false);
	return connection.getInputStream();
    }
}
