package com.syrorio.jbroker.util;

import java.io.PrintStream;

/**
 * Commandline parser.
 * Arguments are recognized according to the list of argument definitions
 * supplied by the caller.
 */
public class CommandLine {
    /**
     * Constructor
     * Parameters:
     * @param cmdName The name of the command
     * @param argDefs The actual list of definitions for the argument
     * @param usage A string that describes the usage of the command
     * @param prefix The prefix denoting arguments ("-" if null)
     * @param trailRequired true if trailing arguments must follow the flags
     */
    public CommandLine(String cmdName, CommandArg[] argDefs, String usage, String prefix, boolean trailRequired) {
        _cmdName = cmdName;
        _argDefs = argDefs;
        _usage = usage;
        _argPrefix = (prefix == null) ? "-" : prefix;
        _argPrefixLen = _argPrefix.length();
        _trailRequired = trailRequired;
        // With the default prefix this is "--". An argument starting with it is always taken as a
        // value, never as a keyword, and loses one prefix copy, so "--x" is stored as "-x".
        _argEscape = new StringBuffer().append(_argPrefix).append(_argPrefix).toString();
    }

    /**
     * Batch parsing function.
     * Parse the particular parameter array that is passed in
     * @return true if no parse error occurred, false otherwise
     *         (also false if "help" was requested)
     */
    public boolean parse(String[] args, PrintStream strm) {
        int scanArg = 0;
        int nextScanArg = 0;
        CommandArg argDef = null;

        // if arg is "-help" then return false.
        argDef = getArgDef("help");
        if (argDef != null)
            for (int ii = 0; ii < args.length; ii++) {
                // Only arguments that start with the prefix are checked, and the prefix is cut off.
                if (!args[ii].startsWith(_argPrefix)) continue;
                String tmpStr = args[ii].substring(_argPrefixLen);
                // Only the input is folded, so an ignore-case match needs the definition spelled
                // "help" in lower case.
                if (argDef._ignoreCase) {
                    tmpStr = tmpStr.toLowerCase();
                }
                if (tmpStr.equals("help")) {
                    // This returns before the per-parse state below is reset, so getArgs and
                    // getTralingArguments still hold whatever an earlier parse left.
                    return false;
                }
            }

        //
        // Internal Data Structures
        //
        _argValues = new java.util.Hashtable();
        // Stays null unless parsing gets through without error.
        _trailingArgs = null;
        _noParseError = true;

        //
        // Parsing the arguments starting from arg 0;
        //
        while (scanArg < args.length) {
            // Skip forward until we reach another keyword arg.
            if (!args[scanArg].startsWith(_argPrefix) ||
                    args[scanArg].startsWith(_argEscape)) {
                // Plain and escaped arguments are only legal as values right after a keyword, or
                // as trailing arguments after the last keyword's values.
                scanArg++;
                continue;
            }

            // nextScanArg marks where the previous keyword's values ended (0 before the first
            // keyword), so a gap means stray values. For example, "-a 1 2 -b" with -a taking at
            // most one value reports "2".
            if (nextScanArg != scanArg) {
                reportError(strm, args, nextScanArg, null);
                break;
            }

            // args[scanArg] is a keyword.
            argDef = getArgDef(args[scanArg].substring(_argPrefixLen));
            if (argDef == null) {
                reportError(strm, args, scanArg, null);
                break;
            } // Unrecognized option.

            //
            // Record values for a recognized entry.
            //
            String argName = argDef._argName;

            // Skip the keyword, and scan its paramater values.
            scanArg++;

            int paramStart = scanArg;
            int paramIndex = 0;

            // With a zero maximum no values are taken. Otherwise at most _argMaxValues arguments
            // are taken, stopping early at an unescaped keyword or at the end.
            if (argDef._argMaxValues != 0)
                do {
                    if (paramStart >= args.length) break;

                    // A keyword ends the values unless it is escaped
                    if (!args[paramStart].startsWith(_argEscape)
                            && args[paramStart].startsWith(_argPrefix))
                        break;

                    paramStart++;
                    paramIndex++;
                } while (paramIndex < argDef._argMaxValues);

            nextScanArg = paramStart;

            String[] values = new String[paramStart - scanArg];
            for (int ii = 0; ii < values.length; ii++) {
                // Strip off the escape
                if (args[scanArg + ii].startsWith(_argEscape))
                    values[ii] = args[scanArg + ii].substring(_argPrefix.length());
                else
                    values[ii] = args[scanArg + ii];
            }

            // Check minimum and maximum limitation for parameter values.
            if (values.length < argDef._argMinValues ||
                    values.length > argDef._argMaxValues) {
                // Too few values puts the caret on the position just after the keyword.
                reportError(strm, args, scanArg, null);
                break;
            }

            // Input values must not already exist, and must be appendable
            // in order to "append" additional arguments/keywords
            String[] dups = (String[]) _argValues.get(argName);
            // A repeated keyword either appends its values after the earlier ones, or reports an
            // error and parsing goes on. In that case the later values replace the earlier ones
            // and parse still returns false.
            if (dups != null) {
                if (argDef._canBeAppended) {
                    // Transfer copy of previously defined options
                    String[] mvs = new String[values.length + dups.length];
                    for (int ii = 0; ii < dups.length; ii++) mvs[ii] = dups[ii];
                    for (int ii = 0; ii < values.length; ii++) mvs[ii + dups.length] = values[ii];
                    values = mvs;
                } else {
                    reportError(strm, args, scanArg - 1, "duplicate param");
                }
            }

            // Store values.
            _argValues.put(argName, values);

            // Proceed to next keyword.
            scanArg = nextScanArg;
        }

        //
        // If no error, record the trailing args.
        // If missing an required arg/keyword, then issue error and return without
        // displaying the offending keyword since it is non existent
        //
        if (_noParseError) {
            // With no keyword at all, nextScanArg is still 0 and every argument becomes trailing.
            int remaining = args.length - nextScanArg;
            _trailingArgs = new String[remaining];
            for (int ii = 0; ii < _trailingArgs.length; ii++)
                _trailingArgs[ii] = args[nextScanArg + ii];
        }

        if (_noParseError) {
            for (int ii = 0; ii < _argDefs.length; ii++) {
                if (_argDefs[ii]._argRequired) {
                    if (_argValues.get(_argDefs[ii]._argName) == null) {
                        // args.length puts the caret after the last echoed argument. Only the
                        // first missing required argument is reported.
                        reportError(strm, args, args.length,
                                new StringBuffer().append(_argPrefix).append(_argDefs[ii]._argName).append(" is missing").toString());
                        break;
                    }
                }
            }
            if (_noParseError)
                if (_trailingArgs.length == 0 && _trailRequired) {
                    reportError(strm, args, args.length, null);
                }
        }

        return _noParseError;
    }

    public void markAppendable(final String argName) {
        CommandArg argDef = getArgDef(argName);
        // argName must match a definition name or alias; getArgDef returns null otherwise.
        argDef.isAppendable(true); // append allowed and multiple occurences
    }


    /**
     * Return the values associated with the command line arg name.
     */
    public String[] getArg(String argName) {
        return (String[]) _argValues.get(argName);
    }

    /**
     * Return the value (assuming single value) associated with the argName.
     * If the value is multiple, then the string representations of all values
     * are returned
     */
    public String getArgAsString(final String argName) {
        String ret = null;
        String[] strs = (String[]) _argValues.get(argName);
        if (strs == null) return null;

        for (int ii = 0; ii < strs.length; ii++) {
            // Values are joined with single spaces, e.g. {"a","b"} gives "a b". An empty value
            // array gives null.
            String s = (ii != 0) ? (new StringBuffer().append(ret).append(" ").toString()) : "";
            ret = new StringBuffer().append(s).append(strs[ii]).toString();
        }
        return ret;
    }


    /**
     * Return the table mapping argument names to their value arrays.
     */
    public java.util.Hashtable getArgs() {
        return _argValues;
    }

    /**
     * Only parses run after this call see the change.
     */
    public void ignoreCase(boolean val) {
        for (int ii = 0; ii < _argDefs.length; ii++)
            _argDefs[ii].ignoreCase(val);
    }

    /**
     * Return the command definition associated with the name.
     */
    public CommandArg getArgDef(String name) {
        for (int ii = 0; ii < _argDefs.length; ii++) {
            CommandArg argDef = _argDefs[ii];
            String argName = argDef._argName;
            String argAlias = argDef._argAlias;

            // Either the name or the alias matches, and the first definition in array order wins.
            if (checktArgDefName(name, argName, argDef._ignoreCase)
                    || (argAlias != null && checktArgDefName(name, argAlias, argDef._ignoreCase))
                    ) return argDef;

        }

        return null;
    }

    //=== verify arg usage
    private boolean checktArgDefName(String name, String argName, boolean ignoreCase) {
        return ignoreCase ? argName.toLowerCase().equals(name.toLowerCase()) : argName.equals(name);
    }

    public String[] getTralingArguments() {
        return _trailingArgs;
    }

    /**
     * Error reporting.
     * @param strm The print strem in which the errors are outputted to
     * @param args the arguments passed from the function
     * @param scanArg The scan argument
     * @param message Specify if any specific current messages are delivered
     */
    public void reportError(PrintStream strm, String[] args, int scanArg, String message) {
        // The flag is cleared even when strm is null, so a silent failure still makes parse return
        // false.
        _noParseError = false;

        if (strm == null) return;

        // The caret column is the command name plus a space, plus each argument before scanArg
        // with its space. For "run" with {"-a","x"} and scanArg 1: 4 + 3 = 7, under "x". The
        // message sits one column further right.
        int ExLineStart = (_cmdName.length() + 1);
        strm.print(new StringBuffer().append("\n").append(_cmdName).toString());
        for (int ii = 0; ii < args.length; ii++) {
            strm.print(new StringBuffer().append(" ").append(args[ii]).toString());
            if (ii < scanArg)
                ExLineStart += args[ii].length() + 1;
        }

        strm.println();
        for (int ii = 0; ii < ExLineStart; ii++) {
            strm.print(" ");
        }
        strm.println("^");

        if (message != null) {
            for (int ii = 0; ii <= ExLineStart; ii++) {
                strm.print(" ");
            }
            strm.println(message);
            strm.println();
        }
    }

    public int getPosition(String[] args, String argName, String default1) {
        // Returns the larger index of the two names, -1 only when neither occurs.
        return Math.max(getPosition(args, argName), getPosition(args, default1));
    }

    public int getPosition(String[] args, String argName) {
        int ii;
        for (ii = 0; ii < args.length; ii++) {
            // Exact, case-sensitive compare with no alias lookup. The prefix length is cut off
            // without checking the prefix.
            if (args[ii].length() >= _argPrefixLen && args[ii].substring(_argPrefixLen).equals(argName))
                break;
        }

        if (ii < args.length) return ii;

        return -1;
    }

    /**
     * Returns true if args contains the given string.
     */
    public static boolean containsArg(String[] args, String argv) {
        // A null array gives false. The match is exact, prefix included.
        for (int ii = 0; args != null && ii < args.length; ++ii) {
            if (args[ii].equals(argv)) return true;
        }
        return false;
    }

    // Member data
    //
    // The following parameters & states are provided by the caller.
    String _cmdName;    // The name of the command whose arguments are to be parsed.
    CommandArg[] _argDefs; // The list of valid argument defintions
    String _usage;      // Usage string.
    String _argPrefix;  // Prefix string use to identify start of an argument.
    String _argEscape;  // Escape string for non-argument use of prefix
    int _argPrefixLen;  // Length of argPrefix string.
    boolean _trailRequired; // Set to true if an arguments must follow the flags

    // The following data & states is maintained for each parse.
    java.util.Hashtable _argValues;
    String[] _trailingArgs;
    boolean _noParseError;
}
