package com.syrorio.jbroker.util;

/**
 * Definition of one command line argument, as read by CommandLine: its name,
 * an optional alias, whether it is required and how many values it takes.
 */
public class CommandArg {
    public CommandArg(String name, boolean required, int minValues, int maxValues) {
        _argName = name;
        _argRequired = required;
        _argMinValues = minValues;
        _argMaxValues = maxValues;
    }

    /** A second name under which the argument is recognized. */
    public void setAlias(String alias) {
        _argAlias = alias;
    }

    /** Whether repeated occurrences append their values. */
    public void isAppendable(boolean val) {
        _canBeAppended = val;
    }

    /** Whether the name matches regardless of case. */
    public void ignoreCase(boolean val) {
        _ignoreCase = val;
    }

    String _argName;
    String _argAlias;
    boolean _argRequired;
    int _argMinValues;
    int _argMaxValues;
    boolean _canBeAppended;
    boolean _ignoreCase;
}
