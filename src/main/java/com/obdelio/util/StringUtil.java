/*
 * Removes one pair of surrounding double quotes, then resolves backslash escapes.
 */
package com.obdelio.util;

public final class StringUtil
{
    public static String unquote(String s)
    {
	int length = s.length();

	if (length >= 2 && s.charAt(0) == '"' && s.charAt(length - 1) == '"') {
	    s = s.substring(1, length - 1);
	}

	StringBuilder sb = new StringBuilder(s.length());

	for (int i = 0; i < s.length(); ++i) {
	    char c = s.charAt(i);

	    // \n, \t and \r become control characters; any other escaped character stands for itself,
	    // so \" yields " and \\ yields \, and a lone trailing backslash is kept.
	    if (c == '\\' && i + 1 < s.length()) {
		c = s.charAt(++i);

		switch (c) {
		case 'n':
		    c = '\n';
		    break;
		case 't':
		    c = '\t';
		    break;
		case 'r':
		    c = '\r';
		    break;
		}
	    }

	    sb.append(c);
	}

	return sb.toString();
    }
}
