// Stand-in for the QuickBlox SDK class QBUser, which is not served; an in-process store replaces
// the QuickBlox cloud.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;

/**
 * Holds only id, login, password, full name, phone and tags, while the SDK's QBUser also carries
 * other profile fields such as email.
 */
public class QBUser implements Serializable {
    private Integer id;
    private String login;
    private String password;
    private String fullName;
    private String phone;
    private StringifyArrayList<String> tags;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QBUser)) {
            return false;
        }
        Integer otherId = ((QBUser) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
