package com.priberel.mdrecharge.Model;

public class OfferModel {
    public String rs,otf,validity,desc,type,level;

}
