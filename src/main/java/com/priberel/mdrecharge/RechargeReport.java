/*
 * Value holder for one row of recharge history, with every field kept as a string. The
 * eight-argument constructor leaves mobile, isComplain and compStatus at their empty defaults; the
 * eleven-argument one sets all fields. There are getters but no setters.
 */
package com.priberel.mdrecharge;

public class RechargeReport {

	/**
	 * Every field defaults to "", so a getter returns null only if null was passed to a
	 * constructor.
	 */
	String rechId = "", dateTime = "", operator = "", mobile = "", amt = "",
			transId = "", comission = "", res = "", via = "", isComplain = "",
			compStatus = "";

	/**
	 * This shorter form skips mobile, isComplain and compStatus, so their getters return "".
	 */
	public RechargeReport(String rechId, String dateTime, String operator,
			String amt, String transId, String comission, String res,
			String via) {
		this.rechId = rechId;
		this.dateTime = dateTime;
		this.operator = operator;
		this.amt = amt;
		this.transId = transId;
		this.comission = comission;
		this.res = res;
		this.via = via;
	}

	public RechargeReport(String rechId, String dateTime, String operator,
			String mobile, String amt, String transId, String comission,
			String res, String via, String isComplain, String compStatus) {
		this.rechId = rechId;
		this.dateTime = dateTime;
		this.operator = operator;
		this.mobile = mobile;
		this.amt = amt;
		this.transId = transId;
		this.comission = comission;
		this.res = res;
		this.via = via;
		this.isComplain = isComplain;
		this.compStatus = compStatus;
	}

	public String getRechId() {
		return rechId;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getOperator() {
		return operator;
	}

	public String getAmt() {
		return amt;
	}

	public String getTransId() {
		return transId;
	}

	public String getComission() {
		return comission;
	}

	public String getRes() {
		return res;
	}

	public String getVia() {
		return via;
	}

	public String getIsComplain() {
		return isComplain;
	}

	public String getMobile() {
		return mobile;
	}

	public String getCompStatus() {
		return compStatus;
	}

}
