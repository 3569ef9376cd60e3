package com.syrorio.jms.core;

/**
 * A name/value pair describing a broker or destination setting.
 */
public final class Property
		implements org.omg.CORBA.portable.IDLEntity
{

	/**
	 * The name of the property.
	 */
	public String name;

	/**
	 * The value of the property.
	 */
	public String value;

	/**
	 * Default constructor.
	 */
	public Property() {
	}

	/**
	 * Constructor that takes a property <code>name</code> and <code>value</code>.
	 */
	public Property(String name, String value) {
		this.name  = name;
		this.value = value;
	}
}
