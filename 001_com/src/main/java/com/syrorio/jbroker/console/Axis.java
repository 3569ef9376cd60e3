package com.syrorio.jbroker.console;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class represent one axis of a graph:
 * its label, its ticks and the translation of data values
 * into positions within the plot area.
 */
final class Axis {

	/**
	 * The orientation of an axis along the bottom of the
	 * plot area.
	 */
	protected final static int HORIZONTAL = 0;

	/**
	 * The orientation of an axis along the left of the
	 * plot area.
	 */
	protected final static int VERTICAL = 1;

	/*
	 * The label types, which decide the text drawn at
	 * each tick.
	 */
	protected final static int NO_LABELS = 0;
	protected final static int PERCENT_LABELS = 1;
	protected final static int VALUE_LABELS = 2;
	protected final static int RATE_LABELS = 3;

	/*
	 * The number of tick intervals aimed at when the tick
	 * value is chosen automatically.
	 */
	private final static int HORIZONTAL_TICK_COUNT = 8;
	private final static int VERTICAL_TICK_COUNT = 5;

	/*
	 * The graph to which this axis belongs.
	 */
	protected Graph graph;

	/*
	 * The text drawn beside the axis; null or empty draws
	 * no label.
	 */
	protected String label;

	protected int orientation;

	protected int labelType;

	/*
	 * The range of data values covered by the axis.
	 */
	protected double lowerBound;
	protected double upperBound;

	/*
	 * When true, the distance between ticks is worked out
	 * from the range, otherwise tickValue is used as set.
	 */
	protected boolean autoTickValue;
	protected Number tickValue;

	protected Font labelFont;
	protected Font tickLabelFont;
	protected Paint axisPaint;
	protected Stroke axisStroke;
	protected Paint gridPaint;
	protected Stroke gridStroke;

	/*
	 * The length of the tick marks outside the plot area and
	 * the gap between a tick mark and its text.
	 */
	protected int tickMarkLength;
	protected int tickLabelGap;

	/*
	 * The ticks worked out by the last call to draw.
	 */
	protected List ticks;

	/**
	 * The constructor for the <code>Axis</code> class. The
	 * orientation is <code>HORIZONTAL</code> or <code>VERTICAL</code>
	 * and the label type one of the <code>*_LABELS</code> values.
	 */
	protected Axis(String label, int orientation, int labelType) {

		this.label = label;
		this.orientation = orientation;
		this.labelType = labelType;
		this.lowerBound = 0d;
		this.upperBound = 1d;
		this.autoTickValue = true;
		this.tickValue = null;
		this.labelFont = new Font("Arial", Font.BOLD, 10);
		this.tickLabelFont = new Font("Arial", Font.PLAIN, 9);
		this.axisPaint = Color.darkGray;
		this.axisStroke = new BasicStroke(1.0f);
		this.gridPaint = Color.lightGray;
		this.gridStroke = new BasicStroke(0.5f,
										  BasicStroke.CAP_BUTT,
										  BasicStroke.JOIN_BEVEL,
										  0.0f,
										  new float[] {2.0f, 2.0f},
										  0.0f);
		this.tickMarkLength = 4;
		this.tickLabelGap = 2;
		this.ticks = new ArrayList();
	}

	protected Graph getGraph() {

		return graph;
	}

	/**
	 * Links the axis to its graph. The graph has no cell yet
	 * at this point, so the range is left until configure.
	 */
	protected void setGraph(Graph graph) {

		this.graph = graph;
	}

	protected String getLabel() {

		return label;
	}

	protected void setLabel(String label) {

		this.label = label;
	}

	protected int getOrientation() {

		return orientation;
	}

	protected int getLabelType() {

		return labelType;
	}

	protected double getLowerBound() {

		return lowerBound;
	}

	protected double getUpperBound() {

		return upperBound;
	}

	protected boolean isAutoTickValue() {

		return autoTickValue;
	}

	protected void setAutoTickValue(boolean autoTickValue) {

		this.autoTickValue = autoTickValue;
	}

	protected Number getTickValue() {

		return tickValue;
	}

	/**
	 * Sets the distance between ticks in data units; it is
	 * only used once automatic tick values are turned off.
	 */
	protected void setTickValue(Number tickValue) {

		this.tickValue = tickValue;
	}

	/**
	 * Works out the range again from the data of the graph's
	 * cell.
	 */
	protected void configure() {

		adjustRange(graph);
	}

	/**
	 * Sets the range from the minimum and maximum data values
	 * of the graph in this axis's direction. A horizontal axis
	 * covers the data exactly; a vertical axis is widened to
	 * whole tick values, and a percent axis always shows 0 to 100
	 * unless the data goes beyond.
	 */
	private void adjustRange(Graph graph) {

		double lower;
		double upper;
		if (orientation == HORIZONTAL) {
			lower = graph.getMinimumHorizontalDataValue().doubleValue();
			upper = graph.getMaximumHorizontalDataValue().doubleValue();
		} else {
			lower = graph.getMinimumVerticalDataValue().doubleValue();
			upper = graph.getMaximumVerticalDataValue().doubleValue();
			if (labelType == PERCENT_LABELS) {
				lower = Math.min(lower, 0d);
				upper = Math.max(upper, 100d);
			}
		}

		// A single value gets a range around it, e.g. 50 gives 45 to 55 and 0 gives -1 to 1.
		if (upper <= lower) {
			double d = (lower == 0d) ? 1d : Math.abs(lower) / 10d;
			upper = lower + d;
			lower = lower - d;
		}

		if (orientation == VERTICAL) {
			double unit = tickUnit(lower, upper);
			// For example, 1234 to 5678 with a unit of 1000 becomes 1000 to 6000.
			lower = Math.floor(lower / unit) * unit;
			upper = Math.ceil(upper / unit) * unit;
		}

		this.lowerBound = lower;
		this.upperBound = upper;
	}

	/**
	 * Returns the distance between ticks for the given range:
	 * the set tick value, or else 1, 2 or 5 times a power of ten
	 * giving no more than the aimed number of intervals.
	 */
	private double tickUnit(double lower, double upper) {

		if (!autoTickValue) {
			return tickValue.doubleValue();
		}

		int count = (orientation == HORIZONTAL) ? HORIZONTAL_TICK_COUNT : VERTICAL_TICK_COUNT;
		double raw = (upper - lower) / count;
		double magnitude = Math.pow(10d, Math.floor(Math.log(raw) / Math.log(10d)));
		// For example, a span of 730 over 5 intervals gives 146, so a unit of 200.
		double fraction = raw / magnitude;
		if (fraction <= 1d) {
			return magnitude;
		} else if (fraction <= 2d) {
			return 2d * magnitude;
		} else if (fraction <= 5d) {
			return 5d * magnitude;
		}
		return 10d * magnitude;
	}

	/**
	 * Translates a data value into a position within the
	 * plot area: an x coordinate for a horizontal axis, a y
	 * coordinate for a vertical axis, where higher values sit
	 * higher up.
	 */
	protected double translatedValue(Number value, Rectangle2D plotArea) {

		double ratio = (value.doubleValue() - lowerBound) / (upperBound - lowerBound);
		if (orientation == HORIZONTAL) {
			return plotArea.getX() + ratio * plotArea.getWidth();
		}
		return plotArea.getMaxY() - ratio * plotArea.getHeight();
	}

	/**
	 * Returns the height a horizontal axis needs below the
	 * plot area: its tick marks, its tick text and its label.
	 */
	protected double reserveHeight(Graphics2D g2d, Graph graph, Rectangle2D r2d) {

		adjustRange(graph);

		FontRenderContext frc = g2d.getFontRenderContext();
		double height = tickMarkLength;
		if (labelType != NO_LABELS) {
			height += tickLabelGap + tickLabelFont.getLineMetrics("0", frc).getHeight();
		}
		if ((label != null) && (label.length() > 0)) {
			height += tickLabelGap + labelFont.getLineMetrics(label, frc).getHeight();
		}
		return height;
	}

	/**
	 * Returns the area a vertical axis needs at the left of
	 * the graph: as wide as its label, its widest tick text and
	 * its tick marks, and as high as the graph less the height
	 * reserved below the plot area.
	 */
	protected Rectangle2D reserveAxisArea(Graphics2D g2d,
										  Graph graph,
										  Rectangle2D r2d,
										  double reservedHeight) {

		adjustRange(graph);

		FontRenderContext frc = g2d.getFontRenderContext();
		double width = tickMarkLength;
		if (labelType != NO_LABELS) {
			double unit = tickUnit(lowerBound, upperBound);
			double widest = 0d;
			for (int i = firstTickIndex(unit); i <= lastTickIndex(unit); i++) {
				String text = tickText(i * unit, unit);
				widest = Math.max(widest, tickLabelFont.getStringBounds(text, frc).getWidth());
			}
			width += tickLabelGap + widest;
		}
		if ((label != null) && (label.length() > 0)) {
			// The label is drawn turned a quarter turn, so its height takes up width.
			width += tickLabelGap + labelFont.getLineMetrics(label, frc).getHeight();
		}
		return new Rectangle2D.Double(r2d.getX(),
									  r2d.getY(),
									  width,
									  r2d.getHeight() - reservedHeight);
	}

	/*
	 * The ticks sit at whole multiples of the unit within the
	 * range; the small allowance keeps a tick on a bound that
	 * rounding moved just outside.
	 */
	private int firstTickIndex(double unit) {

		return (int) Math.ceil(lowerBound / unit - 1e-9);
	}

	private int lastTickIndex(double unit) {

		return (int) Math.floor(upperBound / unit + 1e-9);
	}

	/**
	 * Returns the text drawn at a tick of the given value:
	 * nothing, a percentage, a value shortened with K, M or G,
	 * or such a value per second. The shortening and the number
	 * of decimals follow the unit, so neighbouring ticks differ.
	 */
	protected String tickText(double value, double unit) {

		switch (labelType) {
			case PERCENT_LABELS:
				return format(value, unit, 1d) + "%";
			case VALUE_LABELS:
				return shortValue(value, unit);
			case RATE_LABELS:
				return shortValue(value, unit) + "/s";
			default:
				return "";
		}
	}

	/*
	 * For example, 36000 with a unit of 2000 gives "36K", and
	 * 999.5 with a unit of 0.5 gives "999.5".
	 */
	private String shortValue(double value, double unit) {

		if (unit >= 1e9) {
			return format(value, unit, 1e9) + "G";
		} else if (unit >= 1e6) {
			return format(value, unit, 1e6) + "M";
		} else if (unit >= 1e3) {
			return format(value, unit, 1e3) + "K";
		}
		return format(value, unit, 1d);
	}

	/*
	 * Formats the value divided by the scale with one decimal
	 * more than the scaled unit needs, dropping trailing zeros:
	 * a unit of 0.5 gives up to two decimals, a unit of 5 one.
	 */
	private String format(double value, double unit, double scale) {

		int decimals = Math.max(0, (int) -Math.floor(Math.log(unit / scale) / Math.log(10d))) + 1;
		StringBuffer pattern = new StringBuffer("0.");
		for (int i = 0; i < decimals; i++) {
			pattern.append('#');
		}
		return new DecimalFormat(pattern.toString()).format(value / scale);
	}

	/**
	 * Works out the ticks of the axis for the given plot area,
	 * each with its value and the position of its text.
	 */
	protected List refreshTicks(Graphics2D g2d, Rectangle2D plotArea) {

		List list = new ArrayList();
		FontRenderContext frc = g2d.getFontRenderContext();
		double unit = tickUnit(lowerBound, upperBound);
		for (int i = firstTickIndex(unit); i <= lastTickIndex(unit); i++) {
			Double value = new Double(i * unit);
			String text = tickText(i * unit, unit);
			Rectangle2D bounds = tickLabelFont.getStringBounds(text, frc);
			LineMetrics metrics = tickLabelFont.getLineMetrics(text, frc);
			double position = translatedValue(value, plotArea);
			float x;
			float y;
			if (orientation == HORIZONTAL) {
				// Centred under the tick mark.
				x = (float) (position - bounds.getWidth() / 2);
				y = (float) (plotArea.getMaxY() + tickMarkLength + tickLabelGap
							 + metrics.getAscent());
			} else {
				// Right-aligned against the tick mark, centred on the tick.
				x = (float) (plotArea.getX() - tickMarkLength - tickLabelGap
							 - bounds.getWidth());
				y = (float) (position + metrics.getAscent() / 2 - metrics.getDescent() / 2);
			}
			list.add(new Tick(value, text, x, y));
		}
		return list;
	}

	/**
	 * Draws the axis line along the plot area, a grid line and
	 * a tick mark with its text at each tick, and the label.
	 */
	protected void draw(Graphics2D g2d, Rectangle2D area, Rectangle2D plotArea) {

		this.ticks = refreshTicks(g2d, plotArea);

		g2d.setFont(tickLabelFont);
		for (int i = 0; i < ticks.size(); i++) {
			Tick tick = (Tick) ticks.get(i);
			double position = translatedValue(tick.getNumericalValue(), plotArea);
			Line2D grid;
			Line2D mark;
			if (orientation == HORIZONTAL) {
				grid = new Line2D.Double(position, plotArea.getY(),
										 position, plotArea.getMaxY());
				mark = new Line2D.Double(position, plotArea.getMaxY(),
										 position, plotArea.getMaxY() + tickMarkLength);
			} else {
				grid = new Line2D.Double(plotArea.getX(), position,
										 plotArea.getMaxX(), position);
				mark = new Line2D.Double(plotArea.getX() - tickMarkLength, position,
										 plotArea.getX(), position);
			}
			g2d.setPaint(gridPaint);
			g2d.setStroke(gridStroke);
			g2d.draw(grid);
			g2d.setPaint(axisPaint);
			g2d.setStroke(axisStroke);
			g2d.draw(mark);
			if (labelType != NO_LABELS) {
				g2d.drawString(tick.getText(), tick.getX(), tick.getY());
			}
		}

		g2d.setPaint(axisPaint);
		g2d.setStroke(axisStroke);
		if (orientation == HORIZONTAL) {
			g2d.draw(new Line2D.Double(plotArea.getX(), plotArea.getMaxY(),
									   plotArea.getMaxX(), plotArea.getMaxY()));
		} else {
			g2d.draw(new Line2D.Double(plotArea.getX(), plotArea.getY(),
									   plotArea.getX(), plotArea.getMaxY()));
		}

		if ((label != null) && (label.length() > 0)) {
			FontRenderContext frc = g2d.getFontRenderContext();
			Rectangle2D bounds = labelFont.getStringBounds(label, frc);
			LineMetrics metrics = labelFont.getLineMetrics(label, frc);
			g2d.setFont(labelFont);
			if (orientation == HORIZONTAL) {
				// Centred under the plot area, at the bottom of the graph area.
				float x = (float) (plotArea.getCenterX() - bounds.getWidth() / 2);
				float y = (float) (area.getMaxY() - metrics.getDescent());
				g2d.drawString(label, x, y);
			} else {
				// Turned a quarter turn anticlockwise at the left of the graph area,
				// centred beside the plot area.
				AffineTransform saved = g2d.getTransform();
				g2d.rotate(-Math.PI / 2);
				float x = (float) (-plotArea.getCenterY() - bounds.getWidth() / 2);
				float y = (float) (area.getX() + metrics.getAscent());
				g2d.drawString(label, x, y);
				g2d.setTransform(saved);
			}
		}
	}
}
