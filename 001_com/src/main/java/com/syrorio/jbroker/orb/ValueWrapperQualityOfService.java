/*
 * Builds a quality-of-service object for a delegate class. The no-argument form loads that class
 * by name on first use and caches it in a static field.
 */
package com.syrorio.jbroker.orb;

public class ValueWrapperQualityOfService extends QualityOfService
{
	static Class valueWrapperDelegateClass;

	public ValueWrapperQualityOfService()
	{
		this(valueWrapperDelegateClass == null ? (valueWrapperDelegateClass = classForName("com.syrorio.jbroker.orb.ValueWrapperDelegate")) : valueWrapperDelegateClass);
	}

	/**
	  * @param delegate The delegate class.
	  */
	public ValueWrapperQualityOfService(Class delegate)
	{
		super(delegate);
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnf)
		{
			// A missing class becomes an unchecked NoClassDefFoundError carrying the lookup's
			// message, so neither constructor needs a throws clause.
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
}
