package com.syrorio.jms.admin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helper class for dealing with exceptions
 */

public class ExceptionHelper
{
	/**
	 * Get the stack trace as a string
	 */
	public static String getStackTrace(Exception ex)
	{
		StringWriter sWriter = new StringWriter(100);
		ex.printStackTrace(new java.io.PrintWriter(sWriter));
		String stackStr = sWriter.toString();
		// If the trace text is empty, the exception message is used instead, and that message may
		// be null.
		if (stackStr == null || stackStr.length() < 1)
		{
			stackStr = ex.getMessage();
		}
		return (stackStr);
	}
}
