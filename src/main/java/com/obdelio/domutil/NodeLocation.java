/*
 * Immutable record of where an element started: system ID, line, column and, when enabled, a
 * slash-separated path of one-based element child positions.
 */
package com.obdelio.domutil;

public final class NodeLocation
{
    public final String systemId;
    public final int lineNumber;
    public final int columnNumber;
    public final String elementPointer;

    public NodeLocation(String systemId, int lineNumber, int columnNumber,
			String elementPointer)
    {
	this.systemId = systemId;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
	this.elementPointer = elementPointer;
    }
}
