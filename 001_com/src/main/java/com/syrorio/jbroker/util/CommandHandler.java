/*
 * Abstract base for a named command that carries description and usage text, with subclasses
 * supplying handleCommand; handlers sort by command name.
 */
package com.syrorio.jbroker.util;

public abstract class CommandHandler implements Sortable
{
    protected String _name;
    protected String _usage;
    protected String _description;

    public static final int SUCCESS     = 0;
    public static final int PARSE_ERROR = 1;
    public static final int NOSUCCESS   = 2;

    public CommandHandler(String name, String description, String usage)
    {
        _name = name;
        _description = description;
        _usage = usage;
    }


    /**
     * Implement Sortable.
     */
    public int compareTo(Object otherObject)
    {
        // Casts the argument, so comparing with a non-CommandHandler throws ClassCastException;
        // names order by String.compareTo, so "help" sorts before "quit".
        return _name.compareTo(((CommandHandler)otherObject)._name);
    }
    

    public String getCommandName()
    {
        return _name;
    }


    /**
     * Subclasses may return one of the status constants above.
     */
    public abstract int handleCommand(String[] args) throws Exception;


    public String getDescription()
    {
        return _description;
    }


    public String getUsage()
    {
        return _usage;
    }
}
