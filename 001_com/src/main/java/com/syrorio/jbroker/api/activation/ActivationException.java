package com.syrorio.jbroker.api.activation;

/**
 * Thrown for an error in the Activation System.
 */
public class ActivationException extends Exception 
{
	/**
	 * `Nested exception' of type Throwable.
	 */
	public Throwable _detail;

	/**
	 * Zero parameter constructor for <code>ActivationException</code>.
	 */
	public ActivationException()
	{ 
		super();
	}

	/**
	 * One parameter constructor for <code>ActivationException</code>.
	 * @param s Detail message.
	 */
	public ActivationException(String s)
	{
		super(s);
	}

	/**
	 * Two parameter constructor for <code>ActivationException</code>.
	 * @param s Detail message.
	 * @param throwable Nested exception.
	 */
	public ActivationException(String s, Throwable throwable) 
	{
		super(s);
		// The nested exception is kept only in the public _detail field; it is not passed to
		// Exception as the cause.
		_detail = throwable;
	}

	/**
	 * This method returns a message representative of the
	 * wrapped exception.
	 * @return message Representation of the wrapped exception.
	 */
	public String getMessage()
	{
		// With a detail the text becomes message + "; nested exception is:\n\t" + detail. A null
		// message then shows as "null".
		if (_detail == null)
		{
			return super.getMessage();
		}
		else
		{
			return super.getMessage() + "; nested exception is:\n\t" +
				_detail.toString();
		}
	}
}
