/*
 * Pairs a list label with an int image value; both are fixed at construction and returned as
 * given.
 */
package com.priberel.mdrecharge;

public class SV_Mainlist {

    private String listItem;
    private int listImg;

    public SV_Mainlist(String listItem, int listImg) {
        this.listItem = listItem;
        this.listImg = listImg;
    }

    public String getListItem() {
        return listItem;
    }

    public int getListImg() {
        return listImg;
    }
}
