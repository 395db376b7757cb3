/*
 * Holds one downstream user's name, balance, mobile and level as public strings.
 */
package com.priberel.mdrecharge.Model;

public class DownStremBalance {
    public String UserName ,Balance,Mobile,Userlevel ;
}
