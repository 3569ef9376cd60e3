/*
 * Gate contract: enter takes the caller's ThreadLocal and returns an int status, and leave exits.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.ThreadLocal;

interface Door
{
  public final static int DOOR_NOT_ENTERED = 0;
  public final static int DOOR_ENTERED     = 1;

  public int  enter( ThreadLocal threadLocal );
  public void leave();
}
