// Stand-in for the ksoap2 library (not served by any registry reached here): only the members the
// app calls. See README, "Stand-ins".
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}
