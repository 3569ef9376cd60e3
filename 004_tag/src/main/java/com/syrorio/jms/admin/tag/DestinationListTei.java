/*
 * Declares the destinationName String variable that DestinationListTag sets on each pass, and
 * checks that a literal destinationType is queue or topic before BaseTei's host checks.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class DestinationListTei extends BaseTei
{
    public static final String DESTINATION_TEI_NAME_PROPERTY = "destinationName";

    private static final String DESTINATION_TYPE_TAG_ATTRIBUTE = "destinationType";

    public VariableInfo[] getVariableInfo( TagData tagData ) 
    {
	VariableInfo var = new VariableInfo( DESTINATION_TEI_NAME_PROPERTY, "String", true, VariableInfo.AT_BEGIN );

	VariableInfo[] varInfo = { var };
	return(varInfo);
    }

    public boolean isValid( TagData data )
    {
	Object destType = data.getAttribute( DESTINATION_TYPE_TAG_ATTRIBUTE );

	if ( destType != TagData.REQUEST_TIME_VALUE ) {

	    // 'destType' must be "queue" or "topic"
	    String destTypeString = data.getAttributeString( DESTINATION_TYPE_TAG_ATTRIBUTE );
	    // The value is lowercased first, so "TOPIC" passes; a missing attribute stays null and is
	    // rejected below.
	    if ( destTypeString != null ) destTypeString = destTypeString.toLowerCase();
	    if ( destTypeString == null ||
		 (!destTypeString.equals( "queue" ) &&
		  !destTypeString.equals( "topic" )) ) {

		System.out.println( "Destination type must be 'queue' or 'topic'" );
		return false;
	    }
	}

	// Return result of parent
	return super.isValid( data );
    }
}
