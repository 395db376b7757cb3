/*
 * Data holder for one notification: title, message, date and an integer id, set through the full
 * constructor or the setters. NotificationStore fills only the id and message through the
 * no-argument constructor, so title and date stay null there.
 */
package com.priberel.mdrecharge.Notification;

public class Notificationinfo {

    private String noti_title;
    private String noti_message;
    private String noti_date;
    /**
     * Package-private, so classes in this package can read it directly as well as through getId.
     */
    int id;

    public Notificationinfo() {

    }

    public Notificationinfo(String noti_title, String noti_message, String noti_date, int id) {
        this.noti_title = noti_title;
        this.noti_message = noti_message;
        this.noti_date = noti_date;
        this.id = id;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getnoti_title() {
        return noti_title;
    }

    public void setnoti_title(String noti_title) {
        this.noti_title = noti_title;
    }

    public String getnoti_message() {
        return noti_message;
    }

    public void setnoti_message(String noti_message) {
        this.noti_message = noti_message;
    }

    public String getnoti_date() {
        return noti_date;
    }

    public void setnoti_date(String noti_date) {
        this.noti_date = noti_date;
    }

}
