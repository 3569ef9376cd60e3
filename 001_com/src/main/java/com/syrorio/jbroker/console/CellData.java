package com.syrorio.jbroker.console;

//  CellData -
//  This object maintains the actual data associated with a cell.
final class CellData
{
    //  Define member variables.
    private String  seriesName;
    /**
     * yValues is a circular buffer of xItemCount slots. seriesStart indexes the oldest value,
     * seriesEnd the newest, and yItemCount counts the filled slots.
     */
    private int     xItemCount;
    private int     yItemCount;
    private Number  xValues[];
    private Number  yValues[];
    private int     seriesStart;
    private int     seriesEnd;
    private Number  lastValue;


    // Constructor.
    protected CellData(int x)
    {
        // Allocate space as necessary.
        xItemCount = x;
        yItemCount = 0;
        xValues = new Number[x];
        yValues = new Number[x];
        seriesStart = 0;
        seriesEnd = 0;
        // Holds -1 until the first point is added.
        lastValue = new Double(-1);
        // Initialize the x ticks at appropriate positions.
        for (int i = 0; i < x; i++)
           setXValue(i, new Double(i));
    }

    // Define get and set methods for the parameters.
    protected String getSeriesName()
    {
        return seriesName;
    }

    protected void setSeriesName(String name)
    {
        seriesName = name;
    }

    protected Number getXValue(int i)
    {
        return xValues[i];
    }


    protected void setXValue(int i, Number value)
    {
        xValues[i] = value;
    }


    protected Number getYValue(int i)
    {
        return yValues[i];
    }


    // Assign a new value into the buffer.
    protected void setYValue(int i, Number value)
    {
        yValues[i] = value;
    }


    protected int getXItemCount()
    {
        return xItemCount;
    }


    // Change the number of items (x values) displayed at once.
    protected void setXItemCount(int items)
    {
        // Only the count changes; the arrays keep the size given to the constructor, so a larger
        // count makes later indexing throw.
        xItemCount = items;
    }


    protected int getYItemCount()
    {
        return yItemCount;
    }


    protected void setYItemCount(int yItemCount)
    {
        this.yItemCount = yItemCount;
    }


    // Shift the y values towards the head of the array by one index location.
    protected void shiftDataPoints()
    {
        // Works on raw slots and ignores seriesStart and seriesEnd. The last slot keeps its old
        // value, so it ends up duplicated.
        for (int i = 1; i < getXItemCount(); i++)
            yValues[i-1] = yValues[i];
    }


    protected void addDataPoint(Number value, boolean delta, long refresh)
    {
        Number        newValue;
        double        timeSpan;
        int           ssI = getSeriesStart();
        int           seI = getSeriesEnd();
        int           pwI = getXItemCount();
        Number        lcV = getLastValue();

        // Update series end. Don't overlap the series start.
        if (getYItemCount() > 0)
        {
            // Example with 4 slots: after four points start is 0 and end is 3. A fifth point wraps
            // end to 0, which pushes start to 1, and the count stays 4.
            seI = (seI + 1) % pwI;
            if (ssI == seI)
                ssI = (ssI + 1) % pwI;
            else
                setYItemCount(getYItemCount() + 1);
        }
        else
           setYItemCount(1);

        // When in delta mode, the first data value is stored as Double.MIN_VALUE. Every subsequent
        // value is the difference to the previous one divided by the time between sampling periods.
        if (!delta || value.doubleValue() == Double.MIN_VALUE)
            setYValue(seI, value);
        else
        {
            // The first delta sample has no predecessor, so it stores the Double.MIN_VALUE marker.
            // The same happens right after a marker.
            if (getYItemCount() == 1 || lcV.doubleValue() == Double.MIN_VALUE)
                setYValue(seI, new Double(Double.MIN_VALUE));
            else
            {
                // refresh is in milliseconds; zero or negative counts as one second. Example:
                // value 150, last 100, refresh 2000 gives 25 per second.
                timeSpan = refresh > 0 ? refresh / 1000.0 : 1.0;
                newValue = new Double((value.doubleValue() - lcV.doubleValue()) / timeSpan);
                setYValue(seI, new Double((value.doubleValue() - lcV.doubleValue()) / timeSpan));
            }
        }
        // Save ssI and seI.
        setSeriesStart(ssI);
        setSeriesEnd(seI);
        // The raw sample is saved, not the rate, so the next delta is taken against raw values.
        setLastValue(value);
    }


    protected Number getLastValue()
    {
        return lastValue;
    }


    protected void setLastValue(Number value)
    {
        lastValue = value;
    }


    protected void setLastValue(long value)
    {
        lastValue = new Double(value);
    }


    protected void setLastValue(int value)
    {
        lastValue = new Double(value);
    }


    protected int getSeriesStart()
    {
        return seriesStart;
    }


    protected void setSeriesStart(int start)
    {
        seriesStart = start;
    }


    protected int getSeriesEnd()
    {
        return seriesEnd;
    }


    protected void setSeriesEnd(int end)
    {
        seriesEnd = end;
    }
}
