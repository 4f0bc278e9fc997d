/*
 * Opens a character reader on a byte stream, taking the charset from a byte-order mark when one is
 * present and from the caller's default otherwise.
 */
package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public final class XMLUtil
{
    public static Reader createReader(InputStream in, String defaultEncoding,
				      String[] encoding)
	throws IOException
    {
	PushbackInputStream pin = new PushbackInputStream(in, 3);
	byte[] bom = new byte[3];
	int count = 0;
	int n;

	// Reads until three bytes are in hand or the stream ends, because one read may return fewer
	// bytes than asked for.
	while (count < bom.length &&
	       (n = pin.read(bom, count, bom.length - count)) > 0) {
	    count += n;
	}

	String charset = defaultEncoding;
	int skipped = 0;

	if (count == 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB &&
	    bom[2] == (byte) 0xBF) {
	    charset = "UTF-8";
	    skipped = 3;
	} else if (count >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
	    charset = "UTF-16BE";
	    skipped = 2;
	} else if (count >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
	    charset = "UTF-16LE";
	    skipped = 2;
	}

	// Bytes that are not part of a mark go back to the stream; for example, FF FE followed by one
	// byte pushes back only that byte and decodes as UTF-16LE.
	pin.unread(bom, skipped, count - skipped);

	// When encoding is given, it acts as an out parameter whose first slot receives the chosen
	// charset.
	if (encoding != null) {
	    encoding[0] = charset;
	}

	return new InputStreamReader(pin, charset);
    }
}
