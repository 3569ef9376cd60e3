/*
 * Holds one axis tick: a display label, its x and y position, and a value. getNumericalValue
 * returns Numbers as they are, Dates as epoch milliseconds and anything else as null.
 */
package com.syrorio.jbroker.console;

import java.util.Date;

final class Tick {

  protected Object value;
  protected String text;
  protected float x;
  protected float y;

  protected Tick(Object value, String text, float x, float y) {
    this.value = value;
    this.text = text;
    this.x = x;
    this.y = y;
  }

  /**
   * The text doubles as the value, so getNumericalValue returns null for such ticks.
   */
  protected Tick(String text, float x, float y) {
    this(text, text, x, y);
  }

  protected Number getNumericalValue() {
    if (value instanceof Number) return (Number)value;
    else if (value instanceof Date) return new Long(((Date)value).getTime());
    return null;
  }

  protected String getText() {
    return text;
  }

  protected float getX() {
    return x;
  }

  protected float getY() {
    return y;
  }

}
