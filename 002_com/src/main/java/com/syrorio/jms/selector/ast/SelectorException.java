package com.syrorio.jms.selector.ast;

/**
 * Thrown when a message selector is not valid, or when a message can not be
 * read while a selector is evaluated against it.
 */
public class SelectorException extends Exception
{
    public SelectorException(String msg)
    {
        super(msg);
    }
}
