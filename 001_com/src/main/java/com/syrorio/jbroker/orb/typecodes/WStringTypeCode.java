/*
 * Wide-string type code: a StringTypeCode of kind tk_wstring, with bound zero by default.
 */
package com.syrorio.jbroker.orb.typecodes;

import org.omg.CORBA.TCKind;

public class WStringTypeCode
   extends StringTypeCode
{
   WStringTypeCode()
   {
      this(0);
   }
   public WStringTypeCode(int bound)
   {
      super(TCKind._tk_wstring, bound);
   }
}
