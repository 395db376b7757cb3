/*
 * Callback that OfferAdapter calls with an offer's rs value when its price button is tapped.
 */
package com.priberel.mdrecharge.listner;

public interface offerlistner {
    public void setprice(String price);
}
