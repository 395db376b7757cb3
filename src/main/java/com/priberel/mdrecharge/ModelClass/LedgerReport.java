/*
 * Immutable ledger row: the constructor sets every field once and only getters follow, so values
 * never change after creation. The empty-string defaults are always overwritten by the
 * constructor, so a getter returns null whenever null was passed in.
 */
package com.priberel.mdrecharge.ModelClass;

public class LedgerReport {
    private String dateTime = "";
    private String beforeBal = "";
    private String credit = "";
    private String debit = "";
    private String afterBal = "";
    private String description = "";
    private String username = "";

    /**
     * Arguments are stored in declared order, and since all seven are strings, swapping two at a
     * call site (credit and debit, say) compiles without complaint.
     */
    public LedgerReport(String dateTime, String beforeBal, String credit, String debit, String afterBal, String description, String username) {
        this.dateTime = dateTime;
        this.beforeBal = beforeBal;
        this.credit = credit;
        this.debit = debit;
        this.afterBal = afterBal;
        this.description = description;
        this.username = username;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getBeforeBal() {
        return beforeBal;
    }

    public String getCredit() {
        return credit;
    }

    public String getDebit() {
        return debit;
    }

    public String getAfterBal() {
        return afterBal;
    }

    public String getDescription() {
        return description;
    }

    public String getUsername() {
        return username;
    }
}
