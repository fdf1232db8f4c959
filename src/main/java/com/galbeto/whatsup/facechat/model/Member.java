/*
 * Holds one member as returned by the server's member lists. It is Serializable so a whole Member
 * can travel in an Intent extra. Each field is a String or an int, so the default serialization
 * carries every value. There is no logic here: callers set and read fields directly.
 */
package com.galbeto.whatsup.facechat.model;

import java.io.Serializable;

/**
 * A member as the server's member lists give it; DialogUserActivity receives one as an extra.
 */
public class Member implements Serializable {
    private String id;
    private String userId;
    private String name;
    private String age;
    private String subject;
    private String local;
    private String fileName;
    /**
     * The only numeric field; like any int it reads 0 when no value was set.
     */
    private int pageCount;
    private String status;
    private String gender;
    private String point;
    private String nation;
    /**
     * Unlike Board, the coordinates here are kept as text, so any code needing numbers has to
     * parse them itself and handle null or non-numeric values.
     */
    private String lat;
    private String lon;
    private String tel;
    /**
     * Signature, certify and profile are free text passed through unchanged.
     */
    private String signature;
    private String certify;
    private String profile;
    private String like;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAge() { return age; }
    public void setAge(String age) { this.age = age; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getLocal() { return local; }
    public void setLocal(String local) { this.local = local; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getPoint() { return point; }
    public void setPoint(String point) { this.point = point; }
    public String getNation() { return nation; }
    public void setNation(String nation) { this.nation = nation; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLon() { return lon; }
    public void setLon(String lon) { this.lon = lon; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setCertify(String certify) { this.certify = certify; }
    public String getProfile() { return profile; }
    public void setProfile(String profile) { this.profile = profile; }
    public String getLike() { return like; }
    public void setLike(String like) { this.like = like; }
}
