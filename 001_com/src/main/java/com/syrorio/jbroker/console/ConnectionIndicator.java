package com.syrorio.jbroker.console;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

//  ConnectionIndicator -
//  The object reserves the area for a connection indicator at the right edge of a cell.
final class ConnectionIndicator
{
    //  Define member variables. Each may perform a function during the drawing sequence.
    protected Cell      cell;
    protected int       outerGap;
    protected int       innerGap;
    protected Paint     backgroundPaint;
    protected boolean   connected;
    protected Color     onColor;
    protected Color     offColor;
    protected int       indicatorRadius;

    // Constructor.
    // Accepts the owning cell; both gaps default to 2 and the background to gray.
    protected ConnectionIndicator(Cell cell)
    {
        this(cell, 2, 2, Color.gray);
    }

    protected ConnectionIndicator(Cell cell, int outerGap)
    {
        this(cell, outerGap, 2, Color.gray);
        this.cell     = cell;
        this.outerGap = outerGap;
    }

    protected ConnectionIndicator(Cell cell, int outerGap, int innerGap, Color backgroundPaint)
    {
        this.cell     = cell;
        this.outerGap = outerGap;
        this.innerGap = innerGap;
        this.backgroundPaint = backgroundPaint;
        onColor = Color.green;
        offColor = Color.red;
        connected = false;
        // Starts disconnected, with a radius of 7.
        indicatorRadius = 7;
    }

    protected Color
    getOnColor()
    {
       return onColor;
    }

    protected void
    setOnColor(Color onColor)
    {
       this.onColor = onColor;
    }

    protected Color
    getOffColor()
    {
       return offColor;
    }

    protected void
    setOffColor(Color offColor)
    {
       this.offColor = offColor;
    }

    protected boolean
    getConnected()
    {
       return connected;
    }

    protected void
    setConnected(boolean connected)
    {
       this.connected = connected;
    }

    protected int getIndicatorRadius()
    {
       return indicatorRadius;
    }

    protected void setIndicatorRadius(int indicatorRadius)
    {
       this.indicatorRadius = indicatorRadius;
    }

    // Compute the region for the indicator at the right edge of the given area and return it.
    protected Rectangle2D draw (Graphics2D g2, Rectangle2D area)
    {
       // The indicator is a square of side 2*(outerGap+innerGap)+radius. The defaults give
       // 2*(2+2)+7 = 15.
       float width = 2 * (outerGap + innerGap) + indicatorRadius;
       // Centred vertically, e.g. y 20 and height 300 give 20+150-7.5 = 162.5.
       float y = (float) area.getY() + (float) (area.getHeight()/2) - (width/2);
       Rectangle2D circleRect =
                 new Rectangle2D.Float((float)area.getMaxX() - width, y, width, width);
       // Inset by outerGap on every side, so with defaults it is 11 square.
       Rectangle2D bkgndRect =
                 new Rectangle2D.Double(circleRect.getX() + outerGap,
                                       circleRect.getY() + outerGap,
                                       circleRect.getWidth() - (outerGap * 2),
                                       circleRect.getHeight() - (outerGap * 2));
       // The full square, outer gaps included, is returned, and Cell subtracts its whole width
       // from the graph area.
       return circleRect;
    }
 }
