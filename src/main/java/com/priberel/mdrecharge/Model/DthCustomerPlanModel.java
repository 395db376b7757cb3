/*
 * Serializable holder of a DTH customer's plan, balance, recharge and status strings.
 */
package com.priberel.mdrecharge.Model;

import java.io.Serializable;

public class DthCustomerPlanModel  implements Serializable {
    public String customerName,planname,Balance,MonthlyRecharge,NextRechargeDate,status;
}
