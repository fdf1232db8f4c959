/*
 * Plain data holder for one board post or notice together with fields about its author. Callers
 * fill it through the setters and read it through the getters. Nothing here checks, converts or
 * derives a value, and no field is tied to another.
 */
package com.galbeto.whatsup.facechat.model;

/**
 * A board post (or notice) with its author's member fields, as board.php and notice.php list it.
 */
public class Board {
    /**
     * The post id is kept as text, unlike mbUserId below, which is an int.
     */
    private String id;
    private String subject;
    private String content;
    private String userId;
    private String name;
    private String datetime;
    /**
     * Primitive counters such as hit and commentCount read 0 until set, so an unset value can't be
     * told apart from a real zero.
     */
    private int hit;
    private String fileName;
    private String userfileName;
    private String mbGender;
    private String mbLocation;
    /**
     * Coordinates are doubles that default to 0.0, so a post whose location was never set reads as
     * 0,0.
     */
    private double lat;
    private double lon;
    /**
     * Held as an int, separate from the text userId above; nothing here keeps the two in step.
     */
    private int mbUserId;
    private String mbImg;
    private String mbAge;
    /**
     * Set from outside; this class does not count comments itself.
     */
    private int commentCount;
    private String signature;
    private String tel;
    private String nation;
    private String profile;
    private String status;
    private String like;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDatetime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    public int getHit() { return hit; }
    public void setHit(int hit) { this.hit = hit; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getUserfileName() { return userfileName; }
    public void setUserfileName(String userfileName) { this.userfileName = userfileName; }
    public String getMbGender() { return mbGender; }
    public void setMbGender(String mbGender) { this.mbGender = mbGender; }
    public String getMbLocation() { return mbLocation; }
    public void setMbLocation(String mbLocation) { this.mbLocation = mbLocation; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }
    public int getMbUserId() { return mbUserId; }
    public void setMbUserId(int mbUserId) { this.mbUserId = mbUserId; }
    public void setMbImg(String mbImg) { this.mbImg = mbImg; }
    public String getMbAge() { return mbAge; }
    public void setMbAge(String mbAge) { this.mbAge = mbAge; }
    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int commentCount) { this.commentCount = commentCount; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getNation() { return nation; }
    public void setNation(String nation) { this.nation = nation; }
    public String getProfile() { return profile; }
    public void setProfile(String profile) { this.profile = profile; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getLike() { return like; }
}
