package com.galbeto.whatsup.facechat.model;

/**
 * One row of a member's point history: what was used, what was given and the balance after it.
 */
public class Point {
    private String subject;
    private String datetime;
    private int use_point;
    private int give_point;
    private int point;

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getDatetime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    public int getUse_point() { return use_point; }
    public void setUse_point(int use_point) { this.use_point = use_point; }
    public int getGive_point() { return give_point; }
    public void setGive_point(int give_point) { this.give_point = give_point; }
    public int getPoint() { return point; }
    public void setPoint(int point) { this.point = point; }
}
