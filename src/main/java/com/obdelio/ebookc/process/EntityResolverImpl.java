/*
 * Supplies the XHTML 1.0 Transitional DTD as a string of character entity declarations built from
 * the commons-text escape tables, so pages that declare it parse with no network access. Any other
 * public ID returns null, which leaves resolution to the parser's default.
 */
package com.obdelio.ebookc.process;

import java.io.StringReader;
import java.util.Map;

import org.apache.commons.text.translate.EntityArrays;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class EntityResolverImpl implements EntityResolver
{
    public static final EntityResolverImpl INSTANCE = new EntityResolverImpl();

    private static final String XHTML1_TRANSITIONAL_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.0 Transitional//EN";

    // The XHTML 1.0 character entities, the only declarations needed to
    // parse the pages written by MarkdownLoader without the network.
    private final String xhtmlEntities;

    private EntityResolverImpl()
    {
	StringBuilder sb = new StringBuilder();
	appendEntities(EntityArrays.ISO8859_1_ESCAPE, sb);
	appendEntities(EntityArrays.HTML40_EXTENDED_ESCAPE, sb);
	xhtmlEntities = sb.toString();
    }

    private static void appendEntities(Map<CharSequence, CharSequence> map,
				       StringBuilder sb)
    {
	for (Map.Entry<CharSequence, CharSequence> entry : map.entrySet()) {
	    CharSequence entity = entry.getValue();
	    sb.append("<!ENTITY ");
	    // Each table value looks like &nbsp; with the character as its key, so stripping the first
	    // and last characters gives <!ENTITY nbsp "&#160;">.
	    sb.append(entity, 1, entity.length() - 1);
	    sb.append(" \"&#");
	    sb.append((int) entry.getKey().charAt(0));
	    sb.append(";\">\n");
	}
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
	if (!XHTML1_TRANSITIONAL_PUBLIC_ID.equals(publicId)) {
	    return null;
	}

	InputSource input = new InputSource(new StringReader(xhtmlEntities));
	// Keeping the requested system ID lets errors in these declarations name the DTD that was
	// asked for.
	input.setSystemId(systemId);
	return input;
    }
}
