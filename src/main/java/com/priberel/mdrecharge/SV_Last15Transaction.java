/*
 * Holds one past transaction as five strings: mobile, amount, date and two ids. They are set once
 * in the constructor and returned unchanged by the getters, with no parsing or checks.
 */
package com.priberel.mdrecharge;

public class SV_Last15Transaction {

    private String mobile, amount, date, trnxid, reqid;

    public SV_Last15Transaction(String mobile, String amount, String date, String trnxid, String reqid) {
        this.mobile = mobile;
        this.amount = amount;
        this.date = date;
        this.trnxid = trnxid;
        this.reqid = reqid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getTrnxid() {
        return trnxid;
    }

    public String getReqid() {
        return reqid;
    }
}
