/*
 * Callback interface that receives a price, as a String, through getprice.
 */
package com.priberel.mdrecharge.listner;

public interface GetPriceFromRoffer {
    public void getprice(String price);
}
