/*
 * Draws a chart title right-aligned in a given area, followed by a small status dot that is green
 * when connected and red otherwise. draw returns the band it used so the caller can lay out the
 * rest of the chart below it.
 */
package com.syrorio.jbroker.console;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

final class Title {

  protected String title;

  protected Font titleFont;

  protected Paint titlePaint;

  protected Insets insets;

  protected boolean connected;

  protected Title(String title, Font titleFont, Paint titlePaint, Insets insets) {
    this.title = title;
    this.titleFont = titleFont;
    this.titlePaint = titlePaint;
    this.insets = insets;
    this.connected = false;
  }

  protected Title(String title, Font titleFont) {
    // Defaults to black text and 2-pixel insets.
    this(title, titleFont, Color.black, new Insets(2, 2, 2, 2));
  }

  protected String getTitle() {
    return title;
  }

  protected void setTitle(String title) {
    this.title = title;
  }

  protected Font getTitleFont() {
    return titleFont;
  }

  protected void setTitleFont(Font titleFont) {
    this.titleFont = titleFont;
  }

  protected Paint getTitlePaint() {
    return titlePaint;
  }

  protected void setTitlePaint(Paint titlePaint) {
    this.titlePaint = titlePaint;
  }

  protected boolean getConnected() {
    return connected;
  }

  protected void setConnected(boolean connected) {
    this.connected = connected;
  }

  protected Rectangle2D draw(Graphics2D g2d, Rectangle2D area) {
    g2d.setFont(titleFont);
    g2d.setPaint(titlePaint);
    FontRenderContext frc = g2d.getFontRenderContext();
    Rectangle2D tb = titleFont.getStringBounds(title, frc);
    LineMetrics metrics = titleFont.getLineMetrics(title, frc);
    double width = tb.getWidth();
    double height = metrics.getHeight();
    // Puts the baseline at the top inset plus the ascent: line height minus leading and descent
    // leaves the ascent.
    double y = area.getY() + insets.top + height - metrics.getLeading()
         - metrics.getDescent();
    // The text ends 15 px left of the right inset, leaving room for the 7 px dot drawn 10 px in
    // from the right edge.
    double x = area.getX() + area.getWidth() - insets.right - 15;
    g2d.drawString(title, (float)(x - width), (float)y);
    if (connected) g2d.setColor(Color.green);
    else g2d.setColor(Color.red);
    g2d.fill(new Ellipse2D.Float((float)(area.getX() + area.getWidth() - 10), (float)(area.getY() + 5), 7, 7));
    // Spans the full width, with the text height plus the vertical insets; for example, a 14 px
    // line with 2 px insets gives 18.
    return new Rectangle2D.Double(
        area.getX(),
        area.getY(),
        area.getWidth(),
        height + insets.top + insets.bottom);
  }

}
