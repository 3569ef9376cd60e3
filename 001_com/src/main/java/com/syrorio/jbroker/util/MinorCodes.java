/*
 * Builds and takes apart CORBA minor codes. A JBroker code ORs the vendor id, a component value
 * and a 7-bit error code, while an OMG code ORs the OMG id with a 12-bit value. The getters mask
 * single fields out of an existing code, and main classifies a decimal code given on the command
 * line. The component constants are already shifted into bits 7 to 11, so they are ORed in as they
 * are.
 */
package com.syrorio.jbroker.util;

public class MinorCodes {
   /*
    * A JBroker minor code holds the VMCID in the upper 20 bits, the
    * component in bits 7-11 and the error code in the low 7 bits.
    *
    * An OMG minor code holds the OMG VMCID and a 12 bit minor code.
   */
    public static final int VMCID_MASK     = 0xfffff000;
    public static final int MINORCODE_MASK = 0x00000fff;
    public static final int ERRORCODE_MASK = 0x0000007f;
    public static final int COMPONENT_MASK = 0x00000f80;

    /**
     * Each vendor id has its low 12 bits zero, so VMCID_MASK extracts it exactly.
     */
    public static final int OMG_VMCID =  0x4f4d0000;
    public static final int SUN_VMCID =  0x53550000;
    public static final int JBROKER_VMCID =  0x4a420000;

    private static final int VMCID_SHIFT = 20;
    private static final int COMPONENT_SHIFT = 7;

    // JBroker component codes
    public static final int ORB =   0x00000000;
    public static final int POA =   0x00000080;
    public static final int SECURITY =  0x00000100;
    public static final int NAMING = 0x00000180;
    public static final int TRANSACTION = 0x00000200;
    public static final int ACTIVATION = 0x00000280;
    public static final int GIOP = 0x00000300;
    public static final int IIOP =  0x00000380;
    public static final int LOOP_BACK = 0x00000400;
    public static final int MOA = 0x00000480;
    public static final int BOOTSTRAP =  0x00000500;
    public static final int DOORS =  0x00000f80;

    /**
     * Example: error 5 in NAMING gives 0x4a420000 | 0x180 | 5 = 0x4a420185; error codes above 127
     * are cut down by the mask.
     */
    protected static final int getMinorCode(int errorCode, int componentCode) {
        return (errorCode & ERRORCODE_MASK) | JBROKER_VMCID |
            (componentCode & COMPONENT_MASK);
    }
    /**
     * The argument is masked to the low 12 bits; e.g. 3 gives 0x4f4d0003.
     */
    protected static final int getOmgMinorCode(int componentCode) {
        return OMG_VMCID | (MINORCODE_MASK & componentCode);
    }
    public static final int getComponent(int minorCode) {
        return   (COMPONENT_MASK & minorCode);
    }
    public static final int getErrorCode(int minorCode) {
        return (minorCode & ERRORCODE_MASK) ;
    }
    public static final int getVMCID(int minorCode) {
        // Widening to long and masking gives the same bits as an int mask once the result is cast
        // back to int.
        return (int) (new Integer(minorCode).longValue() & VMCID_MASK);
    }
    /**
     * E.g. 0x4a420185 is native, while 0x4f4d0003 is not.
     */
    public static final boolean isNativeMinorCode(int minorCode) {
        return (minorCode & VMCID_MASK) == JBROKER_VMCID;
    }

    public static void main(String[] args) {
        // The argument is parsed as a decimal int, so codes above Integer.MAX_VALUE must be given
        // as their negative two's-complement value.
        int code = Integer.parseInt(args[0]);
        int vmcid = code & VMCID_MASK;
        String strBuf = null;
        switch(vmcid) {
            case SUN_VMCID:
                strBuf = "Sun Minor Code " + (code & MINORCODE_MASK);
                break;
            case JBROKER_VMCID:
                // The component is shifted back down by 7 bits, so 1245839749 (0x4a420185) prints
                // "JBroker Minor Code (3, 5)".
                strBuf = "JBroker Minor Code ("
                  + ((code & COMPONENT_MASK) >> COMPONENT_SHIFT) + ", "
                  + (code & ERRORCODE_MASK) + ")";
                break;
            case OMG_VMCID:
                strBuf = "OMG Minor Code " + (code & MINORCODE_MASK);
                break;
            default:
                // Codes with any other vendor id are printed in full as upper-case hex.
                strBuf = "Unknown Minor Code 0x";
                String tmp = Integer.toHexString(code).toUpperCase();
                strBuf += tmp;
            break;
        }
        System.out.println(strBuf);
   }
}
