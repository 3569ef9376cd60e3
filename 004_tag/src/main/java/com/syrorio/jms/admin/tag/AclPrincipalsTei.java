/*
 * Describes the ACL principals tag to the JSP translator: it declares the principal and permission
 * String scripting variables and checks the aclName attribute before BaseTei's host checks.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class AclPrincipalsTei extends BaseTei
{
    /**
     * These are the page attribute keys that AclPrincipalsTag sets, so both classes must use the
     * same strings.
     */
    public static final String PRINCIPAL_NAME_TEI_PROPERTY = "principal";
    public static final String PERMISSION_TEI_PROPERTY = "permission";

    private static final String ACL_NAME_TYPE_TAG_ATTRIBUTE = "aclName";

    public VariableInfo[] getVariableInfo( TagData tagData ) 
    {
	VariableInfo principal = new VariableInfo( PRINCIPAL_NAME_TEI_PROPERTY, "String", true, VariableInfo.AT_BEGIN );
	VariableInfo permission = new VariableInfo( PERMISSION_TEI_PROPERTY, "String", true, VariableInfo.AT_BEGIN );

	return(new VariableInfo[] { principal, permission });
    }

    public boolean isValid( TagData data )
    {
	Object aclName = data.getAttribute( ACL_NAME_TYPE_TAG_ATTRIBUTE );
	// A request-time expression has no value at translation time, so only a literal ACL name is
	// checked here.
	if ( aclName != TagData.REQUEST_TIME_VALUE ) {

	    String aclNameString = data.getAttributeString( ACL_NAME_TYPE_TAG_ATTRIBUTE );
	    if ( aclNameString == null || aclNameString.length() < 1 ) {

		System.out.println( "No acl name specified" );
		return false;
	    }
	}

	// Return result of parent
	return super.isValid( data );
    }
}
