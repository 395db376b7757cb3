/*
 * Holds one call record: type, number and duration as strings, plus the call's Date. The Date is
 * stored and returned as the same object, so changing it from outside also changes this record.
 */
package com.priberel.mdrecharge;

import java.util.Date;

public class calldata {

    private String calltype, callnumber, callduration;
    private Date calldatetime;

    public calldata(String calltype, String callnumber, Date calldatetime, String callduration) {
        this.calltype = calltype;
        this.callnumber = callnumber;
        this.calldatetime = calldatetime;
        this.callduration = callduration;
    }

    public String getCalltype() {
        return calltype;
    }

    public String getCallnumber() {
        return callnumber;
    }

    public Date getCalldatetime() {
        return calldatetime;
    }

    public String getCallduration() {
        return callduration;
    }
}
