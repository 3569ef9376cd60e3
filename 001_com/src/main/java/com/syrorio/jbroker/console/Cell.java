package com.syrorio.jbroker.console;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

//  Cell -
//  Encapsulates the information for an individual Cell.
//  This will be displayed on the given Cell.
final class Cell
{
    // Define member variables. Each may perform a function during the drawing sequence.
    private Title           title;
    private ConnectionIndicator connectionIndicator;
    private CellData        data;
    private Graph           graph;
    private boolean         antialias;
    private Paint           cellBackgroundPaint;
    private Paint           linePaint;
    private Stroke[]        seriesStroke;
    private Paint[]         seriesOutlinePaint;
    private Stroke[]        seriesOutlineStroke;


    // Constructor.
    //   Accepts a CellInfo and CellData set and two objects which specifies the non-title information for the Cell.
    protected Cell(CellInfo info, Font titleFont, CellData data, Graph p)
    {
        // The X axis label property, not CELL_TITLE, supplies the title text. When it is absent
        // the cell has no title, and draw reserves a fixed 10-high band in its place.
        if (info.getProperty("X_AXIS_LABEL", null) == null)
           title = null;
        else
           title = new Title((String)info.getProperty("X_AXIS_LABEL", null), titleFont);

        this.connectionIndicator = new ConnectionIndicator(this);
        this.data                = data;
        this.graph               = p;
        p.setCell(this);
        this.antialias           = true;
        this.cellBackgroundPaint = Color.lightGray;
        this.linePaint           = Color.red;
        // Each array holds one entry. getSeriesStroke always reads index 0, and the outline
        // getters wrap their index by the array length, so every series maps to this single entry.
        this.seriesStroke        = new Stroke[] {new BasicStroke(1.0f)};
        this.seriesOutlinePaint  = new Paint[] {Color.gray};
        this.seriesOutlineStroke = new Stroke[] {new BasicStroke(1.0f)};
    }


    // Define get and set methods for the parameters.
    protected Title  getTitle()
    {
       return title;
    }

    protected void setTitle(Title t)
    {
       title = t;
    }

    /**
     * The first call creates a title in 10-point bold Arial, the font createCell also uses. Later
     * calls change only the text and keep the existing font.
     */
    protected void setTitle(String t)
    {
       if (title == null)
          setTitle(new Title(t, new Font("Arial", Font.BOLD, 10)));
       else
          title.setTitle (t);
    }

    protected ConnectionIndicator getConnectionIndicator()
    {
       return connectionIndicator;
    }

    protected void setConnectionIndicator(ConnectionIndicator t)
    {
      connectionIndicator = t;
    }

    protected Graph getGraph()
    {
       return graph;
    }

    protected CellData getCellData()
    {
       return data;
    }

    protected void setCellData(CellData cellData)
    {
        data = cellData;
    }

    protected boolean getAntiAlias()
    {
       return antialias;
    }

    protected void setAntiAlias(boolean aa)
    {
       antialias = aa;
    }

    protected Paint getCellBackgroundPaint()
    {
       return cellBackgroundPaint;
    }

    protected void setCellBackgroundPaint(Paint paint)
    {
       cellBackgroundPaint = paint;
    }

    protected void setLinePaint(Paint p)
    {
       linePaint = p;
    }

    protected void setSeriesStroke(Stroke ss[])
    {
       seriesStroke = ss;
    }

    protected void setSeriesOutlinePaint(Paint op[])
    {
       seriesOutlinePaint = op;
    }

    protected void setSeriesOutlineStroke(Stroke os[])
    {
       seriesOutlineStroke = os;
    }

    protected Paint getLinePaint()
    {
       return linePaint;
    }

    /**
     * Only the first element is ever used, whatever the series. An empty array set through
     * setSeriesStroke throws here.
     */
    protected Stroke getSeriesStroke()
    {
       return seriesStroke[0];
    }

    /**
     * The index wraps, e.g. with 3 paints series 4 gets paint 1. A negative index or an empty
     * array throws.
     */
    protected Paint getSeriesOutlinePaint(int i)
    {
       return seriesOutlinePaint[i % seriesOutlinePaint.length];
    }

    protected Stroke getSeriesOutlineStroke(int i)
    {
       return seriesOutlineStroke[i % seriesOutlineStroke.length];
    }

    /**
     * Delegates to the title, so a title must exist before this is called.
     */
    protected void setConnected(boolean c)
    {
       getTitle().setConnected(c);
    }

    /**
     * The layout order matters: title band at the top, then the indicator at the right edge of
     * what is left, then the graph in the remainder. The title is drawn first because its returned
     * height decides where everything below starts.
     */
    protected void draw(Graphics2D g2, Rectangle2D area)
    {
        Rectangle2D labelArea;
        Rectangle2D indicatorArea;
        Rectangle2D graphArea;

        // Turn on anti-aliasing if desired.
        if (antialias)
            g2.setRenderingHint
                (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        else
            g2.setRenderingHint
                (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Fill the cell area with a desired paint.
        g2.setPaint(cellBackgroundPaint);
        // The whole area is filled first, and every later piece paints over this background.
        g2.fill(area);

        // Now, each piece of our cell will be drawn beginning at the top of the passed area.
        // The area remaining for our cell shrinks as we allocate the room to each piece.
        labelArea     = null;
        indicatorArea = null;

        // Draw the title (X-label) at the top of the cell.
        if (title != null)
           labelArea = title.draw(g2, area);
        else
           labelArea = new Rectangle2D.Double(area.getX(), area.getY(), 10, 10);
        // Example: a 480x320 area with a 20-high label leaves a 480x300 graph area starting 20
        // lower.
        graphArea = new Rectangle2D.Double(area.getX (), area.getY () + labelArea.getHeight(),
                                           area.getWidth (), area.getHeight () - labelArea.getHeight());

        // Draw the connection indicator in the undrawn area.
        if (connectionIndicator != null)
           indicatorArea = connectionIndicator.draw(g2, graphArea);
        else
           indicatorArea = new Rectangle2D.Double(0, 0, 10, 10);

        // Now, everything that remains is available for the graph to use.
        // Recalculate the drawing area by subtracting the width used by the connection indicator.
        graphArea = new Rectangle2D.Double (graphArea.getX (),
                                            graphArea.getY (),
                                            graphArea.getWidth () - indicatorArea.getWidth (),
                                            graphArea.getHeight ());
        graph.draw(g2, graphArea);
    }


    // Create and return a Cell object with the passed parameters.
    protected static Cell createCell(CellInfo info, CellData data)
    {
        // The title picks the y label type. Text containing "Percent" gives 1, "rate/sec" gives 3,
        // any other text gives 2, and no title gives 0. "Percent" is tested first, so a title
        // containing both gets 1.
        String t = (String) info.getProperty("CELL_TITLE", null);
        Axis x = new Axis(null, 0, 0);
        int yLabelType;

        // Pick the y axis label type from the cell title.
        if (t != null && t.indexOf("Percent") > -1)
            yLabelType = 1;
        else if (t != null && t.indexOf("rate/sec") > -1)
            yLabelType = 3;
        else if (t != null)
            yLabelType = 2;
        else
            yLabelType = 0;
        Axis y = new Axis("", 1, yLabelType);
        Graph graph = new Graph(null, x, y);

        return new Cell(info, new Font("Arial", Font.BOLD, 10), data, graph);
    }
}
