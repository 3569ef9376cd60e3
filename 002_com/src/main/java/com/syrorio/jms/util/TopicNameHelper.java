package com.syrorio.jms.util;

/**
 * Basic utilities for dealing with topics names.
 * Provides utility methods for:
 * <BR>
 * 1. comparing two topic names
 * <BR>
 * 2. constructing a string that refers to all children of a given topic
 * <BR>
 * 3. constructing the sql string that refers to all children of a given topic
 * <BR>
 * 4. deciding if a topic name has any wildcards in it
 * <BR>
 * 5.  extracting the SQL parent name of a classified name
 */
public class TopicNameHelper {
    
    
    /**
     * the multi character wildcard. '*'
     */
    public static final char WILDCARD_MULTI_CHAR = '*';
    
     /**
     * the single character wildcard. '?'
     */
    public static final char WILDCARD_SINGLE_CHAR = '?';
    
    /**
     * The name separator character. This is '.'.
     */
    public static final char NAME_SEPARATOR = '.';
    
    /**
     * Use to filter all chilren of a given name in SQL
     */
    public static final char SQL_WILDCARD_CHAR = '%';

    /**
     * Special declarations
     */
    private static final char NO_ESCAPE = (char)0xe000;
    /**
     * These markers lie in the Unicode private use area, so they do not clash with ordinary topic
     * characters. A prepared pattern can therefore keep an escaped '*' or '?' as a literal
     * distinct from a wildcard. With NO_ESCAPE, no character acts as an escape.
     */
    private static final char WILDCARD_ONE = (char)0xe001;
    private static final char WILDCARD_MULTI = (char)0xe002;

    /**
     * This class cannot be initialized since all methods are static
     */
    private TopicNameHelper() {
    }

    /**
     * Return the topic name that will match ALL children.
     * 
     * @param  aParentTopicName - A fully qualified topic name
     * 
     * @return a topic name that represents all children of the parent.
     */
    public static String getAllChildrenNames(String aParentTopicName) {
        // A null parent yields "?" alone, which matches any name without a separator. "a.b" gives
        // "a.b.?", which matches "a.b.c" but not "a.b.c.d".
        if( null == aParentTopicName ) {
            return String.valueOf( WILDCARD_SINGLE_CHAR ); 
        }
        return new StringBuffer()
            .append( aParentTopicName )
            .append( NAME_SEPARATOR )
            .append( WILDCARD_SINGLE_CHAR )
            .toString();
    }

    /**
     * Extract the parent name from the given topic name - Careful, this always does a reverse
     * find of the NAME_SEPARATOR and blindly returns the prefix that it finds.
     * 
     * Returns null if no parent exists (ie. the given Topic name is a top level Topic).
     */
    public static String getSQLParentName(String aTopicName) {
        // Throws NullPointerException on null. "a.b.c" gives "a.b", "a.b." gives "a.b", and "abc"
        // gives null.
        int last = aTopicName.lastIndexOf(NAME_SEPARATOR);
        if( -1 == last ) {
            // top level topic name
            return null;
        }
        return aTopicName.substring(0, last);
    }

    /**
     * Find if there are any wildcards in the topic name
     * @param  aTopicName - the name to check
     */
    public static boolean hasWildcards(String aTopicName) {
        if( null == aTopicName ) {
            return false;
        }

        return ( aTopicName.indexOf(WILDCARD_MULTI_CHAR) != -1 ||
                 aTopicName.indexOf(WILDCARD_SINGLE_CHAR) != -1 );
    }
    
     /**
     * Replace all TopicFilter wildcards with sql 
     * wildcards so is easier to search in SQL.
     * @param theTopicName - the topic name that needs its wildcards converted.
     * @return the topic name with the converted wildcards etc.
     */
    public static String toSQLName(String theTopicName) {
        
        if( null == theTopicName ) {
            return null;
        }
        
        String tmp = null;
        
        // Both wildcard kinds become '%': "a.*.?" gives "a.%.%", so the single-level rule of '?'
        // does not carry over to SQL.
        if( theTopicName.indexOf(WILDCARD_MULTI_CHAR) != -1 ) {
            tmp = theTopicName.replace( WILDCARD_MULTI_CHAR,
                                       SQL_WILDCARD_CHAR);
        }
        
        if( theTopicName.indexOf(WILDCARD_SINGLE_CHAR) != -1 ) {
            String theName = tmp;
            if( null == theName ) {
                theName = theTopicName;
            }
            tmp = theName.replace( WILDCARD_SINGLE_CHAR, 
                                   SQL_WILDCARD_CHAR);
        }
        // Returns the input unchanged when it has no wildcards.
        return null == tmp ? theTopicName : tmp;
        }
        
        
        /**
        * Simple check in here as well to make sure that
        * the given topic name is valid - used internally.
        * @param theTopicName - the topic name to check for validity
        */
        public static final boolean validTopicName(String theTopicName) {
            // Throws NullPointerException on null; a name with either wildcard character is not
            // valid.
            if( theTopicName.indexOf(WILDCARD_MULTI_CHAR) != -1 ||
                theTopicName.indexOf(WILDCARD_SINGLE_CHAR) != -1 ) {
                return false;
            }
            return true;
        }

    /**
     * Check whether a topic name matches a pattern.
     * @param  aTName - the topic name
     * @param  aPattern - the pattern
     * @param  anEscapeChar - escape character to use or <code>NO_ESCAPE</code>
     */
    public static boolean evaluate( String aTName, String aPattern, char anEscapeChar ) {
        if( null == aPattern ) {
            return false;
        }

        // The pattern is prepared again on every call. Callers matching many names can prepare
        // once and use evaluateUsingPrepare.
        aPattern = prepare(aPattern, anEscapeChar);
        if( null == aPattern ) {
            // bad escape
            return false;
        }
        return evaluateUsingPrepare(aTName, aPattern);
    }

    /**
     * Check whether a topic name matches a pattern.
     * @param  aTName - the topic name
     * @param  aPattern - the pattern
     */
    public static boolean evaluate( String aTName, String aPattern ) {
        return evaluate(aTName, aPattern, NO_ESCAPE);
    }

    /**
     * Check whether a topic name matches an already prepared pattern.
     * @param  aTName - the topic name
     * @param  aPrpdPat - the pattern returned by {@link #prepare(String)}
     */
    public static boolean evaluateUsingPrepare( String aTName, String aPrpdPat ) {
        if( null == aTName  || null == aPrpdPat) {
            return false;
        }

        return partialMatch(aTName, 0, aTName.length(),
                            aPrpdPat, 0, aPrpdPat.length());
    }

    /**
     * Match a topic name against a prepared pattern, starting at the given positions.
     * @param  aTName - the topic name
     * @param  aPattern - the prepared pattern
     * @return <code>true</code> if the topic matches, <code>false</code> otherwise
     */
    private static boolean partialMatch( 
            String aTName, int theti, int theTiLim, 
            String aPattern, int thepi, int thePiLim ) {

        // Literal characters must match one for one. At a wildcard, the rest is handed to the
        // wildcard overload; a wildcard at the end of the pattern is settled after the loop.
        while( thepi < thePiLim && theti < theTiLim ) {
            char pc = aPattern.charAt(thepi);
            if( pc != WILDCARD_ONE && pc != WILDCARD_MULTI ) {
                if( pc != aTName.charAt(theti) ) {
                    // mismatch
                    return false;
                }

                thepi++;
                theti++;
                continue;
            }

            // wildcard
            thepi++;
            if( thepi < thePiLim ) {
                return partialMatch(aTName, theti, theTiLim, aPattern, thepi, thePiLim, pc);
            }
            break;
        }

        // Pattern used up: a trailing multi marker accepts any rest, so "a.*" matches "a.b.c". A
        // trailing single marker accepts a rest with no separator. Otherwise the name must be used
        // up too.
        if( thepi >= thePiLim ) {
            char pc = thepi > 0 ? aPattern.charAt(thepi-1) : (char)0;
            if( pc == WILDCARD_MULTI ) {
                // last attached wildcard - we have a partial match
                return true;
            } else if( pc == WILDCARD_ONE ) {
                // we only match if there are no trailing delimiters
                return -1 == aTName.indexOf(NAME_SEPARATOR, theti);
            } else {
                // we have a partial match
                return theti >= theTiLim;
            }
        }

        // Name used up but pattern not: only wildcard markers may remain, since each may match
        // zero characters. So "a.*" matches "a." but not "a".
        while(thepi < thePiLim) {
            char pc = aPattern.charAt(thepi);
            if( pc != WILDCARD_ONE && pc != WILDCARD_MULTI ) {
                // last char does not match
                return false;
            }

            thepi++;
        }

        return true;
    }

    /**
     * Match the rest of a topic name after a wildcard in the prepared pattern.
     * @param  aTName - the topic name
     * @param  aPattern - the prepared pattern
     * @param  aWild - the wildcard symbol
     * @return <code>true</code> if the topic matches, <code>false</code> otherwise
     */
    private static boolean partialMatch( 
            String aTName, int theti, int theTiLim, 
            String aPattern, int thepi, int thePiLim,
            char aWild ) {

        // Callers only come here with pattern left after the wildcard.
        if( thepi >= thePiLim ) {
            // bad usage
            throw new RuntimeException("Internal error...");
        }

        // The wildcard may match zero or more characters starting at theti; a single-level one
        // cannot pass a separator.
        boolean singleDepth = (aWild == WILDCARD_ONE);
        // prepare merges adjacent wildcards into one marker, so nextPat is the literal that must
        // follow this wildcard.
        char nextPat = aPattern.charAt(thepi);

        for(int ti=theti; ti < theTiLim; ti++) {
            char nextChar = aTName.charAt(ti);
            if( nextChar == NAME_SEPARATOR && singleDepth ) {
                // we break, since this wildcard doesn't match past name sep
                if( nextPat != NAME_SEPARATOR || !singleDepth ) { 
                    return false;
                }
                return partialMatch(aTName, ti, theTiLim, aPattern, thepi, thePiLim);
            }

            if( nextPat != nextChar ) {
                // no match at this level, continue search
                continue;
            }

            // Tries each position where the next literal occurs, backtracking on failure; "a.*.c"
            // against "a.b.x.c" tries both later separators. The cost grows with the number of
            // candidate positions.
            if( partialMatch(aTName, ti, theTiLim, aPattern, thepi, thePiLim) ) {
                // match at next position
                return true;
            }
        }

        // full match not found
        return false;
    }

    /**
     * Escape pattern string using the special wildcards and markers
     * @param  aPattern - the pattern
     * @return validated and converted pattern or <code>null</code> if incorrect
     */
    public static String prepare(String aPattern) {
        return prepare(aPattern, NO_ESCAPE);
    }

    /**
     * Escape pattern string using the special wildcards and markers
     * @param  aPattern - the pattern
     * @return validated and converted pattern or <code>null</code> if incorrect
     */
    public static String prepare(String aPattern, char anEscape) {
         // A null pattern prepares to an empty string, not to null.
         if( null == aPattern ) {
            return "";
        }

        int pl = aPattern.length();

        StringBuffer sb = new StringBuffer();
        // parse over the pattern
        for(int pi=0; pi < pl; pi++) {
            char pc = aPattern.charAt(pi);
            // An escape as the last character makes the pattern invalid (null). An escaped
            // character is copied as a plain literal: with '!' as escape, "a!*" keeps '*' as an
            // ordinary character.
            if( pc == anEscape ) {
                // means the next one is escaped
                pi++;
                if( pi >= pl ) {
                    // bad pattern
                    return null;
                }
                // escaped char always appended to pattern
                sb.append( aPattern.charAt(pi) );

            } else if( pc == WILDCARD_MULTI_CHAR || pc == WILDCARD_SINGLE_CHAR ) {
                // A run of wildcards becomes one marker, and it is multi-level if the run holds
                // any '*'. "??" gives one single-level marker; "?*" gives one multi-level marker.
                boolean multi = (pc == WILDCARD_MULTI_CHAR);
                while( pi+1 < pl ) {
                    // figure out the correct wildcard
                    pc = aPattern.charAt(pi+1);
                    if( pc != WILDCARD_MULTI_CHAR && pc != WILDCARD_SINGLE_CHAR ) {
                        break;
                    }

                    if( pc == WILDCARD_MULTI_CHAR ) {
                        multi = true;
                    }
                    pi++;
                }

                if( multi ) {
                    sb.append(WILDCARD_MULTI);
                } else {
                    sb.append(WILDCARD_ONE);
                }
            } else {
                sb.append(pc);
            }
        }

        return sb.toString();
    }

    /**
     * Debug tracing
     * @param  aMsg - message to print
     */
    private static void dp(String aMsg) {
        System.out.println(aMsg);
    }

    /**
     * Test 
     */
    public static final void main(String[] theArgs) {
        if(theArgs.length < 2) {
            dp("Usage: ");
            dp("    TopicNameHelper pattern name1 name2... ");
            System.exit(-1);
        }

        String prep = prepare(theArgs[0], NO_ESCAPE);

        System.out.println("convert: " + theArgs[0] + " to SQL: " + toSQLName( theArgs[0] ));

        for(int ai=1; ai < theArgs.length; ai++) {
            if(evaluate(theArgs[ai], prep)) {
                dp("     Match: " + theArgs[ai]);
            } else {
                dp("  No Match: " + theArgs[ai]);
            }
        }
    }
}
