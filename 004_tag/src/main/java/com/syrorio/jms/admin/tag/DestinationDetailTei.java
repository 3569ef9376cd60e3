/*
 * Declares the nine String scripting variables that DestinationDetailTag fills. It checks the
 * destinationType and destinationName attributes at translation time, then defers to BaseTei's
 * host and port checks. The public constants are shared with the tag: the *_PROP names are page
 * attribute keys, and the *_VALUE strings are the defaults the tag substitutes for absent
 * properties.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class DestinationDetailTei extends BaseTei
{
    /**
     * Each name must match the key that DestinationDetailTag passes to setAttribute, or the
     * declared variable would be read from an unset attribute.
     */
    public static final String ACL_NAME_PROP = "acl";
    public static final String DURABLE_CONSUMERS_ALLOWED_PROP = "durableAllowed";
    public static final String MAX_CONSUMER_NUM_PROP = "maxConsumerNum";
    public static final String MAX_MSG_SIZE_PROP = "maxMessageSize";
    public static final String MAX_UNCONSUMED_MSGNUM_PROP = "maxUnconsumedMsgNum";
    public static final String MAX_UNCONSUMED_MSGBYTES_PROP = "maxUnconsumedMsgBytes";
    public static final String SEND_ENABLED_PROP = "enableSend";
    public static final String RECEIVE_ENABLED_PROP = "enableReceive";
    public static final String MESSAGE_EXPIRATION_PROP = "messageExpiration";

    /**
     * Used for absent numeric limits, so the page shows nothing rather than a number.
     */
    public static final String NULL_VALUE = "";
    public static final String NONE_VALUE = "none";
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";
    public static final String ZERO_VALUE = "0";

    private static final String DESTINATION_TYPE_TAG_ATTRIBUTE = "destinationType";
    private static final String DESTINATION_NAME_TAG_ATTRIBUTE = "destinationName";

    public VariableInfo[] getVariableInfo( TagData tagData ) 
    {
	// Each variable is a newly declared String, available from the start tag onward per
	// VariableInfo.AT_BEGIN.
	VariableInfo acl = new VariableInfo( ACL_NAME_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo durableAllowed = new VariableInfo( DURABLE_CONSUMERS_ALLOWED_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo maxConsumerNum = new VariableInfo( MAX_CONSUMER_NUM_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo maxMessageSize = new VariableInfo( MAX_MSG_SIZE_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo maxUnconsumedMsgBytes = new VariableInfo( MAX_UNCONSUMED_MSGBYTES_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo maxUnconsumedMsgNum = new VariableInfo( MAX_UNCONSUMED_MSGNUM_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo enableSend = new VariableInfo( SEND_ENABLED_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo enableReceive = new VariableInfo( RECEIVE_ENABLED_PROP, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo messageExpiration = new VariableInfo( MESSAGE_EXPIRATION_PROP, "String", true, VariableInfo.AT_BEGIN );

	return(new VariableInfo[] { acl,
				    durableAllowed,
				    maxConsumerNum,
				    maxMessageSize,
				    maxUnconsumedMsgBytes,
				    maxUnconsumedMsgNum,
				    enableSend,
				    enableReceive,
				    messageExpiration });
    }

    public boolean isValid( TagData data )
    {
	Object destType = data.getAttribute( DESTINATION_TYPE_TAG_ATTRIBUTE );
	// Only literal values are checked; request-time expressions pass through unchecked.
	if ( destType != TagData.REQUEST_TIME_VALUE ) {

	    // 'destType' must be "queue" or "topic"
	    String destTypeString = data.getAttributeString( DESTINATION_TYPE_TAG_ATTRIBUTE );
	    // The comparison ignores case, matching the tag's lowercasing setter, so "Queue" is
	    // accepted.
	    if ( destTypeString == null ||
		 (!destTypeString.toLowerCase().equals( "queue" ) &&
		  !destTypeString.toLowerCase().equals( "topic" )) ) {

		System.out.println( "Destination type must be 'queue' or 'topic'" );
		return false;
	    }
	}

	Object destName = data.getAttribute( DESTINATION_NAME_TAG_ATTRIBUTE );
	if ( destName != TagData.REQUEST_TIME_VALUE ) {

	    String destNameString = data.getAttributeString( DESTINATION_NAME_TAG_ATTRIBUTE );
	    if ( destNameString == null || destNameString.length() < 1 ) {

		System.out.println( "No destination name specified" );
		return false;
	    }
	}

	// Return result of parent
	return super.isValid( data );
    }
}
