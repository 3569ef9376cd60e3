package com.syrorio.jbroker.console;

import java.awt.Color;
import java.util.Hashtable;

//  CellInfo -
//  Maintain the user-defined parameters for a cell.
final class CellInfo extends Hashtable
{
    // Define static component property strings.
    protected static final String DATAPOINTS = "NUMBER_OF_DATA_POINTS";
    protected static final String XTICKS     = "NUMBER_OF_X_TICKS";
    protected static final String YTICKS     = "NUMBER_OF_Y_TICKS";
    protected static final String REFRESH    = "REFRESH_RATE";
    protected static final String YMAX       = "Y_AXIS_MAX_VALUE";
    protected static final String TITLE      = "CELL_TITLE";
    protected static final String YLABEL     = "Y_AXIS_LABEL";
    protected static final String XLABEL     = "X_AXIS_LABEL";
    protected static final String SCROLL     = "JUMP_SCROLL";
    protected static final String BGNDCOLOR  = "BACKGROUND_COLOR";
    protected static final String LINECOLOR  = "LINE_COLOR";
    protected static final String GRID       = "DRAW_GRID";
    protected static final String SHADE       = "SHADE_GRAPH";


    /**
     * Passed as ymax by the five-argument constructor.
     */
    protected static final int   AUTOADJUST  = -1;


    // Constructor.
    //   Accepts a set of objects which specifies the information for the Cell.
    protected CellInfo(int dpts, int xticks, int yticks, int refresh, int ymax, String title,
                       String xlabel, String ylabel, int scroll, Color bkgnd, Color line, Boolean grid, Boolean shade)
    {
        // Simply add the parameters to the object. The Hashtable will hold and provde
        // access to the parameters.
        addProperty(DATAPOINTS, dpts);
        // Null values are dropped by addProperty, so a null title or label leaves its key absent
        // and getProperty falls back to the caller's default. A null X label therefore gives a
        // cell with no title.
        addProperty(XTICKS,     xticks);
        addProperty(YTICKS,     yticks);
        addProperty(REFRESH,    refresh);
        addProperty(YMAX,       ymax);
        addProperty(TITLE,      title);
        addProperty(XLABEL,     xlabel);
        addProperty(YLABEL,     ylabel);
        addProperty(SCROLL,     scroll);
        addProperty(BGNDCOLOR,  bkgnd);
        addProperty(LINECOLOR,  line);
        addProperty(GRID,       grid);
        addProperty(SHADE,      shade);
    }

    // Same as above but provide defaults for the JUMP_SCROLL, BACKGROUND_COLOR, LINE_COLOR, DRAW_GRID and SHADE_GRAPH parameters.
    protected CellInfo(int dpts,  int xticks, int yticks, int refresh, int ymax, String title, String xlabel, String ylabel)
    {
        // Defaults: scroll 1, yellow background, black line, grid on, shading off.
        this(dpts, xticks, yticks, refresh, ymax, title, xlabel, ylabel,
                1, Color.yellow, Color.black, new Boolean(true), new Boolean(false));
    }

    // Same as above but provide defaults for the ymax, xlabel and ylabel parameters.
    protected CellInfo(int dpts,  int xticks, int yticks, int refresh, String title)
    {
        // Defaults: ymax AUTOADJUST, X label "Time", empty Y label, plus the same scroll, colour,
        // grid and shade defaults as above.
        this(dpts, xticks, yticks, refresh, AUTOADJUST, title, "Time", "",  1,
                Color.yellow, Color.black, new Boolean(true), new Boolean(false));
    }

    // Add a variable of the desired type to the hashtable.
    protected Object addProperty(String name, int value)
    {
        return addProperty(name, new Integer(value));
    }

    // Add a variable of the desired type to the hashtable.
    protected Object addProperty(String name, Object value)
    {
        // Hashtable rejects null values, so nulls are skipped and any earlier entry stays. Returns
        // the previous value, or null.
        if (value != null)
            return put(name, value);
        return null;
    }

    // Get the value of the variable associated with the given key, explicitly returning int.
    protected int getProperty (String name, int defaultValue)
    {
        // Throws ClassCastException if the key holds a non-Integer, such as a title string.
        return ((Integer)getProperty(name, new Integer(defaultValue))).intValue();
    }

    // Get the value of the variable associated with the given key.
    protected Object getProperty(String key, Object defaultValue)
    {
        Object value = get(key);
        return (value == null) ? defaultValue : value;
    }
}
