/*
 * String helpers for writing XML: escaping markup characters and normalizing white space.
 */
package com.obdelio.util;

public final class XMLText
{
    public static String escapeXML(String text)
    {
	StringBuilder sb = new StringBuilder(text.length());
	escapeXML(text, sb);
	return sb.toString();
    }

    /**
     * Escapes &, <, > and double quotes, so the result fits element content and double-quoted
     * attributes; apostrophes pass through unchanged.
     */
    public static void escapeXML(String text, StringBuilder sb)
    {
	for (int i = 0; i < text.length(); ++i) {
	    char c = text.charAt(i);

	    switch (c) {
	    case '&':
		sb.append("&amp;");
		break;
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    default:
		sb.append(c);
	    }
	}
    }

    public static String collapseWhiteSpace(String text)
    {
	StringBuilder sb = new StringBuilder(text.length());
	// space marks pending white space. It is written as one blank only before the next non-space
	// character and never at the start, so "  My  page " becomes "My page".
	boolean space = false;

	for (int i = 0; i < text.length(); ++i) {
	    char c = text.charAt(i);

	    if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
		space = true;
	    } else {
		if (space && sb.length() > 0) {
		    sb.append(' ');
		}
		space = false;
		sb.append(c);
	    }
	}

	return sb.toString();
    }
}
