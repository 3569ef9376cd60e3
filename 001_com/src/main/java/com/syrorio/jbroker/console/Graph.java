package com.syrorio.jbroker.console;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class represent a graph containing
 * two axes.
 */
final class Graph {

	protected final static Integer ZERO = new Integer(0);

	/**
	 * The integer value corresponding to the horizontal
	 * axis.
	 */
	protected final static int HORIZONTAL_AXIS = 0;

	/**
	 * The integer value corresponding to the vertical
	 * axis.
	 */
	protected final static int VERTICAL_AXIS = 1;

	/*
	 * The reference to the cell in which the graph
	 * is to be drawn.
	 */
	protected Cell cell;

	/*
	 * The instances of the axis which are contained
	 * within the graph.
	 */
	protected Axis verticalAxis;
	protected Axis horizontalAxis;

	/*
	 * The insets used to draw the graph in the cell.
	 */
	protected Insets insets;

	/*
	 * The paint used to colour the background of the graph.
	 */
	protected Paint backgroundPaint;

	/*
	 * The stroke used to draw the outline of the graph.
	 */
	protected Stroke outlineStroke;

	/*
	 * The paint used to colour the outline of the graph.
	 */
	protected Paint outlinePaint;

	/**
	 * The constructor for the <code>Graph</code> class
	 * which allows the insets, background paint, outline
	 * stroke and outline paint to be set.
	 */
	protected Graph(Cell cell,
					Axis horizontalAxis,
					Axis verticalAxis,
					Insets insets,
					Paint backgroundPaint,
					Stroke outlineStroke,
					Paint outlinePaint) {

		this.cell = cell;
		this.horizontalAxis = horizontalAxis;
		// Each axis is linked back to this graph, so both axes must be non-null.
		this.horizontalAxis.setGraph(this);
		this.verticalAxis = verticalAxis;
		this.verticalAxis.setGraph(this);
		this.insets = insets;
		this.backgroundPaint = backgroundPaint;
		this.outlineStroke = outlineStroke;
		this.outlinePaint = outlinePaint;
	}

	/**
	 * The constructor for the <code>Graph</code> class
	 * which allows the insets, background paint, outline
	 * stroke and outline paint to default to an implementation
	 * specific value.
	 */
	protected Graph(Cell cell,
					Axis horizontalAxis,
					Axis verticalAxis) {

		// The defaults are 2 pixel insets, a white background and a 1 pixel grey outline.
		this (cell,
			  horizontalAxis,
			  verticalAxis,
			  new Insets(2, 2, 2, 2),
			  Color.white,
			  new BasicStroke(1.0f),
			  Color.gray);
	}

	protected Cell getCell() {

		return cell;
	}

	/**
	 * Returns the instance of the <code>Axis</code>
	 * class which matches the axis index specified.
	 */
	protected Axis getAxis(int index) {

		switch (index) {
			case HORIZONTAL_AXIS:
				return horizontalAxis;
			case VERTICAL_AXIS:
				return verticalAxis;
			default:
				// Any index other than the two axis constants yields null.
				return null;
		}
	}

	/**
	 * Returns the reference to the axis object which
	 * controls the horizontal axis of the graph.
	 */
	protected Axis getHorizontalAxis() {

		return this.horizontalAxis;
	}

	/**
	 * Returns the reference to the axis object which
	 * controls the vertical axis of the graph.
	 */
	protected Axis getVerticalAxis() {

		return this.verticalAxis;
	}

	/**
	 * Returns the insets used to draw the graph.
	 */
	protected Insets getInsets() {

	 return this.insets;
	}

	/**
	 * Sets the insets used to draw the graph.
	 */
	protected void setInsets(Insets insets) {

		this.insets = insets;
	}

	/**
	 * Returns the paint used to colour the background
	 * of the graph.
	 */
	protected Paint getBackgroundPaint() {

		return this.backgroundPaint;
	}

	/**
	 * Sets the paint used to colour the background
	 * of the graph.
	 */
	protected void setBackgroundPaint(Paint backgroundPaint) {

		this.backgroundPaint = backgroundPaint;
	}

	/**
	 * Returns the stroke used to draw the outline of the
	 * graph.
	 */
	protected Stroke getOutlineStroke() {

		return this.outlineStroke;
	}

	/**
	 * Sets the stroke used to draw the outline of the
	 * graph.
	 */
	protected void setOutlineStroke(Stroke outlineStroke) {

		this.outlineStroke = outlineStroke;
	}

	/**
	 * Returns the paint used to colour the outline of the
	 * graph.
	 */
	protected Paint getOutlinePaint() {

		return this.outlinePaint;
	}

	/**
	 * Sets the paint used to colour the outline of the
	 * graph.
	 */
	protected void setOutlinePaint(Paint outlinePaint) {

		this.outlinePaint = outlinePaint;
	}

	protected void setCell(Cell cell) {

		// The cell is stored before the axes are reconfigured, so any lookup they make through
		// this graph returns the new cell.
		this.cell = cell;

		this.verticalAxis.configure();
		this.horizontalAxis.configure();
	}

	protected void setVerticalAxis(Axis verticalAxis) {

		this.verticalAxis = verticalAxis;
	}

	protected void setHorizontalAxis(Axis horizontalAxis) {

		this.horizontalAxis = horizontalAxis;
	}

	/**
	 * This is an internal method which fills the
	 * <code>Rectangle2D</code> with the colour of the
	 * <code>backgroundPaint</code> member variable. If the
	 * <code>outlineStroke</code> and <code>outlinePaint</code>
	 * member variables are not <code>null</code>, this method
	 * also draws the outline of the rectangle.
	 */
	private void drawOutlineAndBackground(Graphics2D g2d,
										  Rectangle2D r2d) {

		// Either part is skipped when its paint or stroke is null.
		if (backgroundPaint != null) {
			g2d.setPaint(backgroundPaint);
			g2d.fill(r2d);
		}
		if ((outlineStroke != null) && (outlinePaint != null)) {
			g2d.setStroke(outlineStroke);
			g2d.setPaint(outlinePaint);
			g2d.draw(r2d);
		}
	}

	/**
	 * Returns the <code>CellData</code> object which is
	 * associated with this graph.
	 */
	protected CellData getCellData() {

		// The cell must be set before this is called.
		return this.cell.getCellData();
	}

	protected Axis getHorizontalValueAxis() {

		return this.horizontalAxis;
	}

	protected Axis getVerticalValueAxis() {

		return this.verticalAxis;
	}

	/**
	 * Returns a java.util.List of java.awt.geom.Line2D
	 * objects which can be used to draw all of the data
	 * in the graph.
	 */
	private List getLines(Rectangle2D r2d) {

		List list = new ArrayList();

		CellData data = getCellData();
		if (data != null) {

			/*
			 * Construct the lines used to draw the data.
			 */
			int totalXSamples = data.getXItemCount();

			// Data may be stored as a ring: when the series end index is below the start index,
			// the first pass runs from the start to the last X sample and the wrap pass below
			// continues from index zero. For example, with 5 X samples, start 3 and end 1, the
			// first pass reads Y indexes 3 and 4 and the wrap pass reads Y indexes 0 and 1.
			int firstSeriesIndex = data.getSeriesStart();
			int lastSeriesIndex = data.getSeriesEnd();
			int totalSeriesIndexes = lastSeriesIndex;
			if (lastSeriesIndex < firstSeriesIndex) {
				totalSeriesIndexes = totalXSamples - 1;
			}

			// X values are read in plain order from index zero, independent of the Y index, so the
			// oldest Y sample is paired with the first X value.
			int j = 0;
			// The last point is carried into the wrap pass, so the line joins across the end of
			// the ring.
			Point2D lastPoint = null;
			for (int i = firstSeriesIndex; i <= totalSeriesIndexes; i++) {

				Number itemX = data.getXValue(j);
				Number itemY = data.getYValue(i);


				// A null Y or Double.MIN_VALUE marks a missing sample; clearing the last point
				// leaves a gap instead of joining the neighbours.
				if ((itemY != null)
				&& (itemY.doubleValue() != Double.MIN_VALUE)) {

					double originX = getHorizontalValueAxis().translatedValue(
														 itemX,
														 r2d);
					double originY = getVerticalValueAxis().translatedValue(
														itemY,
														r2d);

					Point2D point = new Point2D.Double(originX,
													   originY);
					if (lastPoint != null) {
						Line2D line = new Line2D.Double(lastPoint.getX(),
														lastPoint.getY(),
														point.getX(),
														point.getY());
						list.add(line);
					}
					lastPoint = point;
				} else {
					lastPoint = null;
				}
				j++;
			}

			/*
			 * If the series start index is greater than the
			 * series end index then we wrap around, processing
			 * the data from index zero up to the series end.
			 */
			int wrapStartIndex = totalXSamples;
			// Without wrap-around the start stays at the X sample count, so this loop normally
			// does not run.
			if (lastSeriesIndex < firstSeriesIndex) {
				wrapStartIndex = 0;
			}

			for (int i = wrapStartIndex; i <= lastSeriesIndex; i++) {

				Number itemX = data.getXValue(j);
				Number itemY = data.getYValue(i);


				if ((itemY != null)
				&& (itemY.doubleValue() != Double.MIN_VALUE)) {

					double originX = getHorizontalValueAxis().translatedValue(
														 itemX,
														 r2d);
					double originY = getVerticalValueAxis().translatedValue(
														itemY,
														r2d);

					Point2D point = new Point2D.Double(originX,
													   originY);

					if (lastPoint != null) {
						Line2D line = new Line2D.Double(lastPoint.getX(),
														lastPoint.getY(),
														point.getX(),
														point.getY());
						list.add(line);
					}
					lastPoint = point;
				} else {
					lastPoint = null;
				}
				j++;
			}


		}

		return list;
	}


	/**
	 * Draws the graph within the given area.
	 */
	protected void draw(Graphics2D g2d, Rectangle2D r2d) {

		/*
		 * Calculate the real estate area of the graph
		 * after the insets have been taken into account.
		 */
		if (insets != null) {
			// For example, a 100 by 50 area with insets of 2 on every side becomes 96 by 46,
			// starting 2 pixels right of and below the original origin.
			r2d = new Rectangle2D.Double(r2d.getX() + insets.left,
										 r2d.getY() + insets.top,
										 r2d.getWidth() - insets.left - insets.right,
										 r2d.getHeight() - insets.top - insets.bottom);
		}

		Axis ha = getHorizontalAxis();
		Axis va = getVerticalAxis();

		// The horizontal axis reserves its height first, and the vertical axis then sizes itself
		// within the remaining height.
		double vertical = ha.reserveHeight(g2d, this, r2d);
		Rectangle2D h2d = va.reserveAxisArea(g2d, this, r2d, vertical);

		// The plot area sits right of the vertical axis and above the horizontal axis.
		Rectangle2D.Double pa = new Rectangle2D.Double(r2d.getX() + h2d.getWidth(),
													   r2d.getY(),
													   r2d.getWidth() - h2d.getWidth(),
													   r2d.getHeight() - vertical);
		// The background is filled before the axes and data lines so that they paint over it.
		drawOutlineAndBackground(g2d, pa);

		this.horizontalAxis.draw(g2d, r2d, pa);
		this.verticalAxis.draw(g2d, r2d, pa);

		/*
		 * Set the paint on the graphics object and
		 * get a java.util.List of all of the lines which
		 * make up the graph. These are then drawn.
		 */
		List list = getLines(pa);
		// Paint and stroke are reset here because the outline and axis drawing change the graphics
		// state.
		g2d.setPaint(cell.getLinePaint());
		g2d.setStroke(cell.getSeriesStroke());
		for (int i = 0; i < list.size(); i++) {
			g2d.draw((Line2D.Double) list.get(i));
		}
	}

	/**
	 * Provides an implementation which returns the
	 * minimum horizontal value in this associated
	 * dataset.
	 */
	protected Number getMinimumHorizontalDataValue() {

		Number number = null;
		CellData data = getCell().getCellData();
		if (data != null) {
			double d = Double.MAX_VALUE;
			int count = data.getXItemCount();
			for (int i = 0; i < count; i++) {
				number = data.getXValue(i);
				if (number.doubleValue() < d) {
					d = number.doubleValue();
				}
			}
			// With no X samples this returns Double.MAX_VALUE.
			number = new Double(d);
		}
		return number;
	}

	/**
	 * Provides an implementation which returns the
	 * maximum horizontal value in this associated
	 * dataset.
	 */
	protected Number getMaximumHorizontalDataValue() {

		Number number = null;
		CellData data = getCell().getCellData();
		if (data != null) {
			double d = Double.MIN_VALUE;
			int count = data.getXItemCount();
			for (int i = 0; i < count; i++) {
				number = data.getXValue(i);
				if (number.doubleValue() > d) {
					d = number.doubleValue();
				}
			}
			// The search starts at Double.MIN_VALUE, the smallest positive double, so with no X
			// samples that value is returned.
			number = new Double(d);
		}
		return number;
	}

	/**
	 * Provides an implementation which returns the
	 * minimum vertical value in this associated
	 * dataset.
	 */
	protected Number getMinimumVerticalDataValue() {

		Number number = null;
		CellData data = getCell().getCellData();
		if (data != null) {
			double d = Double.MAX_VALUE;
			int count = data.getYItemCount();
			for (int j = 0; j < count; j++) {
				number = data.getYValue(j);
				// Missing samples marked by Double.MIN_VALUE are excluded from the minimum.
				if ((number.doubleValue() < d)
				&& (number.doubleValue() != Double.MIN_VALUE)) {
					d = number.doubleValue();
				}
			}
			// When every sample is missing or there are none, the minimum falls back to 0.
			if (d == Double.MAX_VALUE) {
				d = 0d;
			}
			number = new Double(d);
		}
		return number;
	}

	/**
	 * Provides an implementation which returns the
	 * maximum vertical value in this associated
	 * dataset.
	 */
	protected Number getMaximumVerticalDataValue() {

		Number number = null;
		CellData data = getCell().getCellData();
		if (data != null) {
			double d = Double.MIN_VALUE;
			int count = data.getYItemCount();
			for (int j = 0; j < count; j++) {
				number = data.getYValue(j);
				if (number.doubleValue() > d) {
					d = number.doubleValue();
				}
			}
			// When no sample exceeds Double.MIN_VALUE, such as all zero, negative or missing
			// values, the maximum falls back to 1.
			if (d == Double.MIN_VALUE) {
				d = 1d;
			}
			number = new Double(d);
		}
		return number;
	}
}
