/*
 * Validates the hostName and hostPort attributes that the tags share, at translation time. On the
 * first failure it prints a reason to standard output and returns false.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

public class BaseTei extends TagExtraInfo
{
    private static final String HOST_NAME_TAG_ATTRIBUTE = "hostName";
    private static final String HOST_PORT_TAG_ATTRIBUTE = "hostPort";

    public boolean isValid( TagData data )
    {
	Object hostName = data.getAttribute( HOST_NAME_TAG_ATTRIBUTE );
	// Attributes given as request-time expressions are skipped, since their values are unknown
	// until the page runs.
	if ( hostName != TagData.REQUEST_TIME_VALUE ) {

	    String hostNameString = data.getAttributeString( HOST_NAME_TAG_ATTRIBUTE );
	    if ( hostNameString == null || hostNameString.length() < 1 ) {

		System.out.println( "No host name specified" );
		return false;
	    }
	}

	Object hostPort = data.getAttribute( HOST_PORT_TAG_ATTRIBUTE );
	if ( hostPort != TagData.REQUEST_TIME_VALUE ) {

	    String hostPortString = data.getAttributeString( HOST_PORT_TAG_ATTRIBUTE );
	    if ( hostPortString == null || hostPortString.length() < 1 ) {

		System.out.println( "No host port specified" );
		return false;
	    }

	    try {

		// The port is parsed only to test its format; a value such as "76x" fails here, and the
		// page does not translate.
		Integer.parseInt(hostPortString);
	    }
	    catch (NumberFormatException e) {

		System.out.println( "Host port must be a number" );
		return false;
	    }
	}

	return true;
    }
}
