/*
 * Receives warning and error messages, such as the non-fatal parse problems that LoaderImpl
 * reports.
 */
package com.obdelio.util;

public interface Console
{
    enum MessageType
    {
	WARNING, ERROR
    }

    void showMessage(String message, MessageType messageType);
}
