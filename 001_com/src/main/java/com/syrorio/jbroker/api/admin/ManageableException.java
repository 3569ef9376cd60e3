/*
 * Carries an optional nested Throwable, which getMessage appends after its own message and which
 * the printStackTrace overloads print after this exception's line.
 */
package com.syrorio.jbroker.api.admin;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * exception raised by manageables, optionally carrying a nested
 * exception.
 */
public class ManageableException extends Exception
{
    
    private Throwable _detail;
    
    public ManageableException()
	{
        super();
    }
    
    public ManageableException(String message)
	{
        super(message);
    }
    
    public ManageableException(String message, Throwable t)
	{
        super(message);
        _detail = t;
    }
    
    
    public String getMessage()
	{
        // Without a nested detail, message and traces behave exactly as in Throwable.
        if(_detail == null)
            return super.getMessage();
        else
        {
            return super.getMessage() + "; nested exception is: \n\t" + 
                _detail.toString();
        }
    }
    
    
    public void printStackTrace(PrintStream ps)
	{
        if(_detail == null)
            super.printStackTrace(ps);
        else
        {
            // println(this) uses toString, which already includes the nested text through
            // getMessage; locking the stream keeps both parts together when threads share it.
            synchronized(ps)
            {
                ps.println(this);
                _detail.printStackTrace(ps);
            }
        }
    }
    
    public void printStackTrace()
	{
        // Routes through the PrintStream overload so the nested case is handled in one place.
        printStackTrace(System.err);
    }
    
    public void printStackTrace(PrintWriter pw)
	{
        if(_detail == null)
            super.printStackTrace(pw);
        else
        {
            synchronized(pw)
            {
                pw.println(this);
                _detail.printStackTrace(pw);
            }
        }
    }
}
