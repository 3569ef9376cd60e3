/*
 * Declares the securityName String variable that SecurityListTag sets on each pass. It limits a
 * literal securityType to a known value before BaseTei checks host and port.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class SecurityListTei extends BaseTei
{
    public static final String NAME_TEI_NAME_PROPERTY = "securityName";

    private static final String SECURITY_TYPE_TAG_ATTRIBUTE = "securityType";

    public VariableInfo[] getVariableInfo( TagData tagData ) 
    {
	VariableInfo var = new VariableInfo( NAME_TEI_NAME_PROPERTY, "String", true, VariableInfo.AT_BEGIN );

	VariableInfo[] varInfo = { var };
	return(varInfo);
    }

    public boolean isValid( TagData data )
    {
	Object securityType = data.getAttribute( SECURITY_TYPE_TAG_ATTRIBUTE );
	if ( securityType != TagData.REQUEST_TIME_VALUE ) {

	    // 'securityType' must be "group", "user", "usergroup" or "acl"
	    String securityTypeString = data.getAttributeString( SECURITY_TYPE_TAG_ATTRIBUTE );
	    // The value is lowercased first, which makes the check ignore case, so "UserGroup" passes.
	    if ( securityTypeString != null ) securityTypeString = securityTypeString.toLowerCase();
	    // The accepted literals are group, user, usergroup and acl; in SecurityListTag, "acl"
	    // falls through to the branch that prepends "none".
	    if ( securityTypeString == null ||
		 (!securityTypeString.equals( "group" ) &&
		  !securityTypeString.equals( "user" ) &&
		  !securityTypeString.equals( "usergroup" ) &&
		  !securityTypeString.equals( "acl" )) ) {

		System.out.println( "Security type must be 'group' or 'user' or 'acl'" );
		return false;
	    }
	}

	// Return result of parent
	return super.isValid( data );
    }
}
