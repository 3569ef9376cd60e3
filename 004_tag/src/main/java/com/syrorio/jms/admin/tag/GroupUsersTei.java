/*
 * Declares the userName String variable that GroupUsersTag sets for each member. It rejects a
 * literal groupName that is absent or empty before BaseTei checks host and port.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class GroupUsersTei extends BaseTei
{
    public static final String USERNAME_TEI_PROPERTY = "userName";

    private static final String GROUPNAME_TYPE_TAG_ATTRIBUTE = "groupName";

    public VariableInfo[] getVariableInfo( TagData tagData ) 
    {
	VariableInfo var = new VariableInfo( USERNAME_TEI_PROPERTY, "String", true, VariableInfo.AT_BEGIN );

	VariableInfo[] varInfo = { var };
	return(varInfo);
    }

    public boolean isValid( TagData data )
    {
	Object groupName = data.getAttribute( GROUPNAME_TYPE_TAG_ATTRIBUTE );
	// Request-time group names are left to the tag, which skips its body when the name is empty.
	if ( groupName != TagData.REQUEST_TIME_VALUE ) {

	    String groupNameString = data.getAttributeString( GROUPNAME_TYPE_TAG_ATTRIBUTE );
	    if ( groupNameString == null || groupNameString.length() < 1 ) {

		System.out.println( "No group name specified" );
		return false;
	    }
	}

	// Return result of parent
	return super.isValid( data );
    }
}
