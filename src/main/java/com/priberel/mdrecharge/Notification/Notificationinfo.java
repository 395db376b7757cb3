package com.priberel.mdrecharge.Notification;

public class Notificationinfo {

    private String noit_title;
    private String noit_message;
    private String noit_date;
    int id;

    public Notificationinfo() {

    }

    public Notificationinfo(String noit_title, String noit_message, String noit_date, int id) {
        this.noit_title = noit_title;
        this.noit_message = noit_message;
        this.noit_date = noit_date;
        this.id = id;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getnoit_title() {
        return noit_title;
    }

    public void setnoit_title(String noit_title) {
        this.noit_title = noit_title;
    }

    public String getnoit_message() {
        return noit_message;
    }

    public void setnoit_message(String noit_message) {
        this.noit_message = noit_message;
    }

    public String getnoit_date() {
        return noit_date;
    }

    public void setnoit_date(String noit_date) {
        this.noit_date = noit_date;
    }

}
