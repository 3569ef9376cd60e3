/*
 * Polls one remote managed object. The object is reached by turning an address string into a CORBA
 * object and, when a product is given, picking that member from a collection. Each update fetches
 * all properties in one call and sends each value to its console tab and cell. The properties,
 * consoletab, tabcell and delta arrays are parallel, and a null mngble marks the connection as
 * lost.
 */
package com.syrorio.jbroker.console;

import com.syrorio.jbroker.api.admin.Manageable;
import com.syrorio.jbroker.api.admin.ManageableCollection;

import java.util.Date;

import org.omg.CORBA.ORB;

final class ValueUpdater {

  private ORB orb;
  private String address;
  private String product;
  private Manageable mngble;
  private String[] properties;
  private Object[] values;
  private int[] consoletab;
  private int[] tabcell;
  private boolean[] delta;
  private Date prevDate;
  private Date currentDate;

  protected ValueUpdater(ORB orb,
                         String address,
                         String product,
                         String[] properties,
                         boolean[] delta,
                         int[] consoletab,
                         int[] tabcell) {
    this.orb = orb;
    this.address = address;
    this.product = product;
    this.properties = properties;
    this.consoletab = consoletab;
    this.tabcell = tabcell;
    this.delta = delta;

    // Any failure leaves mngble null, and update then reconnects instead of failing.
    try {
      mngble = (Manageable)this.orb.string_to_object(address);
      if (product != null) mngble = ((ManageableCollection)mngble).getManageable(product);
    } catch (Exception e) {
      mngble = null;
    }
  }

  /**
   * Makes two attempts; if both fail, mngble stays null.
   */
  private void reconnect() {
    try {
      mngble = (Manageable)orb.string_to_object(address);
      if (product != null) mngble = ((ManageableCollection)mngble).getManageable(product);
    } catch (Exception e) {
      // first attempt failed, try once more
      try {
        mngble = (Manageable)orb.string_to_object(address);
        if (product != null) mngble = ((ManageableCollection)mngble).getManageable(product);
      } catch (Exception e2) {
        mngble = null;
      }
    }
  }

  protected void update(Console console) {

    if (mngble == null) reconnect();

    currentDate = new Date();
    // The first call measures 0 ms. prevDate advances only after a successful fetch, so after an
    // outage the interval spans the whole gap; for example, three 30 s ticks give 90000.
    if (prevDate == null) prevDate = currentDate;

    if (mngble != null) {
      try {
        values = mngble.getProperties(properties);
        for (int i = 0; i < values.length; i++) {
          console.update(consoletab[i], tabcell[i], (Number)values[i], delta[i],
          (currentDate.getTime() - prevDate.getTime()), true);
        }
        prevDate = currentDate;
      } catch (Exception e) {
        // A failure also drops names the server no longer knows, so one bad name does not block
        // the other properties on later polls.
        mngble = null;
        validatePropertyNames();
      }
    } else {
      for (int i = 0; i < properties.length; i++) {
        // While disconnected, each cell gets Double.MIN_VALUE with the connected flag set to
        // false.
        console.update(consoletab[i], tabcell[i], new Double(Double.MIN_VALUE), delta[i],
        (currentDate.getTime() - prevDate.getTime()), false);
      }
    }
  }

  private void validatePropertyNames() {
    reconnect();
    if (mngble != null) {
      String[] propertyNames = null;
      try {
        propertyNames = mngble.propertyNames();
      } catch (Exception e) {
        mngble = null;
        return;
      }

      int validPropertyCount = 0;
      boolean[] validProperties = new boolean[properties.length];
      for (int i = 0; i < properties.length; i++) {
        validProperties[i] = false;
        for (int j = 0; j < propertyNames.length; j++) {
          if (properties[i].equals(propertyNames[j])) {
            validProperties[i] = true;
            validPropertyCount++;
            break;
          }
        }
      }

      // For example, properties a, b and c with b unknown shrink all four arrays to entries for a
      // and c, keeping their indexes aligned.
      String[] validPropertyNames = new String[validPropertyCount];
      int[] validConsoletab = new int[validPropertyCount];
      int[] validTabcell = new int[validPropertyCount];
      boolean[] validDelta = new boolean[validPropertyCount];

      int index = 0;
      for (int i = 0; i < properties.length; i++) {
        if (validProperties[i]) {
          validPropertyNames[index] = properties[i];
          validConsoletab[index] = consoletab[i];
          validTabcell[index] = tabcell[i];
          validDelta[index++] = delta[i];
        } else {
          System.out.println(properties[i] + " is not a valid propertly name.");
        }
      }

      properties = validPropertyNames;
      consoletab = validConsoletab;
      tabcell = validTabcell;
      delta = validDelta;

    }
  }

}
