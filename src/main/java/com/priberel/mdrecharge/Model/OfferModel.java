/*
 * Serializable holder of six public string fields describing one offer entry.
 */
package com.priberel.mdrecharge.Model;

public class OfferModel implements java.io.Serializable {
    public String rs,otf,validity,desc,type,level;

}
