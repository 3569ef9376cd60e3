package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for the destination properties page. The numeric limits are kept as strings so that
 * validate can report unparsable input as a form error.
 */
public class ChangeDestForm extends ActionForm
{
	//---------------------------------------------------------------------
	// Public Methods 
	//---------------------------------------------------------------------
	/**
	 * Return the action that is currently being performed
	 */
	public String getAction()
	{
		return _action;
	}
	
	/**
	 * Set the action that is currently being performed
	 */	
	public void setAction( String action )
	{
		_action = action;
	}
	
	/**
	 * Return the destination type
	 */
	public String getDestinationType()
	{
		return _destType;
	}
	
	/**
	 * Set the destination type
	 */	
	public void setDestinationType( String destType )
	{
		_destType = destType;		
	}
	
	/**
	 * Return the destination name
	 */
	public String getDestinationName()
	{
		return _destName;
	}	

	/**
	 * Set the destination name
	 */
	public void setDestinationName( String destName )
	{
		_destName = destName;
	}	

	/**
	 * Return the acl name
	 */
	public String getAcl()
	{
		return _acl;
	}	

	/**
	 * Set the acl name
	 */
	public void setAcl( String acl )
	{
		_acl = acl;
	}	

	/**
	 * Is durable allowed
	 */
	public boolean isDurableAllowed()
	{
		return _durableAllow;
	}

	/**
	 * Set if durable is allowed
	 */	
	public void setDurableAllowed( boolean durableAllow )
	{
		// An unchecked checkbox submits nothing, so this setter is then not called and the flag
		// keeps its earlier value. The same holds for the send and receive flags.
		_durableAllow = durableAllow;
	}	
	
	/**
	 * Return the max consumer number
	 */
	public String getMaxConsumerNum()
	{
		return _maxConsumers;
	}

	/**
	 * Set the max consumer number
	 */	
	public void setMaxConsumerNum( String maxConsumers )
	{
		_maxConsumers = maxConsumers;
	}	
	
	/**
	 * Return the max message size
	 */
	public String getMaxMessageSize()
	{
		return _maxMsgSize;
	}	

	/**
	 * Set the max message size
	 */
	public void setMaxMessageSize( String maxMsgSize )
	{
		_maxMsgSize = maxMsgSize;
	}	
	
	/**
	 * Return the max message number
	 */
	public String getMaxUnconsumedMsgNum()
	{
		return _maxMsgNum;
	}	

	/**
	 * Set the max message number
	 */
	public void setMaxUnconsumedMsgNum( String maxMsgNum )
	{
		_maxMsgNum = maxMsgNum;
	}	
	
	/**
	 * Return the max message bytes
	 */
	public String getMaxUnconsumedMsgBytes()
	{
		return _maxMsgBytes;
	}	

	/**
	 * Set the max message bytes
	 */
	public void setMaxUnconsumedMsgBytes( String maxMsgBytes )
	{
		_maxMsgBytes = maxMsgBytes;
	}	
	
	/**
	 * Return the enable send flag
	 */
	public boolean isEnableSend()
	{
		return _enableSend;
	}	

	/**
	 * Set the enable send flag
	 */
	public void setEnableSend( boolean enableSend )
	{
		_enableSend = enableSend;
	}	

	/**
	 * Return the enable receive flag
	 */
	public boolean isEnableReceive()
	{
		return _enableReceive;
	}	

	/**
	 * Set the enable receive flag
	 */
	public void setEnableReceive( boolean enableReceive )
	{
		_enableReceive = enableReceive;
	}	
	
	/**
	 * Return the messageExp
	 */
	public String getMessageExpiration()
	{
		return _messageExp;
	}	

	/**
	 * Set the messageExp
	 */
	public void setMessageExpiration( String messageExp )
	{
		_messageExp = messageExp;
	}	

	
	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// Every field is checked and each problem adds its own error, so the user sees all of them
		// at once. The acl name and the boolean flags are not validated.
		ActionErrors errors = new ActionErrors();
		
		// Check the action
		if( _action == null || _action.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noConfigAction" ) );

		// Make sure we have a destination type
		if( _destType == null || _destType.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noDestType" ) );						       				 

		// Make sure we have a destination name
		if( _destName == null || _destName.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noDestName" ) );					       				 
	
		// Make sure we have a max con number
		if( _maxConsumers == null || _maxConsumers.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noMaxCon" ) );					       				 
		else
		{
			// Make sure that the maximum consumers is a valid integer
			try 
			{
		        	// Each limit must be present, parse as an int and be zero or more. Zero is
		        	// accepted. A negative value is rethrown as NumberFormatException so it gets
		        	// the same "illegal" message as text like "abc" or " 5". Values above
		        	// 2147483647 also fail to parse.
		        	int count = Integer.parseInt( _maxConsumers );
				if( count < 0 )
					throw new NumberFormatException(); 
		    }
			catch ( NumberFormatException e ) 
			{
	        		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.illegalMaxCon" ) );              
		    }
		}
		
		// Make sure we have a max msg size
		if( _maxMsgSize == null || _maxMsgSize.length() < 1 )
		    	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noMaxMsgSize" ) );					       				 
		else
		{
			// Make sure that the maximum msg size is a valid integer
			try
		    {
		        // Same non-negative int rule, reported as error.illegalMaxMsgSize.
		        int count = Integer.parseInt( _maxMsgSize );
				if( count < 0 )
					throw new NumberFormatException(); 
		    }
			catch( NumberFormatException e ) 
			{
			        errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.illegalMaxMsgSize" ) );              
			}
		}
		
		// Make sure we have a max msg number
		if( _maxMsgNum == null || _maxMsgNum.length() < 1 )
		    	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noMaxNum" ) );					       				 
		else
		{
			// Make sure that the maximum msg number is a valid integer
			try 
		    {
		        // Same non-negative int rule, reported as error.illegalMaxNum.
		        int count = Integer.parseInt( _maxMsgNum );
				if( count < 0 )
					throw new NumberFormatException(); 
			}
			catch( NumberFormatException e ) 
			{
			        errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.illegalMaxNum" ) );              
			}
		}
		
		// Make sure we have a max msg bytes
		if( _maxMsgBytes == null || _maxMsgBytes.length() < 1 )
		    	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noMaxSize" ) );					       				 
		else
		{		
			// Make sure that the maximum msg bytes is a valid integer
			try 
		    {
		        // Same non-negative int rule, reported as error.illegalMaxSize.
		        int count = Integer.parseInt( _maxMsgBytes );
				if( count < 0 )
					throw new NumberFormatException(); 
			}
			catch( NumberFormatException e ) 
			{
			       errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.illegalMaxSize" ) );              
			}
		}
		
		// Make sure we have a msgExp
		if( _messageExp == null || _messageExp.length() < 1 )
		    	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noMsgExp" ) );					       				 
		else
		{		
			// Make sure that the maximum msgExp is a valid integer
			try 
		    {
		        // Same non-negative int rule, reported as error.illegalMsgExp.
		        int count = Integer.parseInt( _messageExp );
				if( count < 0 )
					throw new NumberFormatException(); 
			}
			catch( NumberFormatException e ) 
			{
			       errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.illegalMsgExp" ) );              
			}
		}
		
		return errors;
	}	
	

	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------
	// The current operation
	private String _action = null;
	
	// Destination type
	private String _destType = null;
	
	// Destination name
	private String _destName = null;
	
	// Acl name
	private String _acl = null;
	
	// Is durable allowed
	private boolean _durableAllow;
	
	// Maxiumum number of consumers
	private String _maxConsumers = null;
	
	// Max message size
	private String _maxMsgSize = null;
	
	// Max message number
	private String _maxMsgNum = null;
	
	// Max message bytes
	private String _maxMsgBytes = null;
	
	// Enable send flag
	private boolean _enableSend;
	
	// Enable receive flag
	private boolean _enableReceive;
	
	// Message expiration value
	private String _messageExp = null;
}
