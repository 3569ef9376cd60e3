/*
 * Minimal iteration contract with hasNext, next and remove over untyped Object elements.
 */
package com.syrorio.jbroker.util;

public interface Iterator {
    public abstract boolean hasNext();
    public abstract Object next();
    public abstract void remove();
}
