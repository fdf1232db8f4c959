// Stand-in for the QuickBlox SDK class QBCustomObject, which is not served; an in-process store
// replaces the QuickBlox cloud's custom objects.
package com.quickblox.customobjects.model;

import java.util.Date;
import java.util.HashMap;

public class QBCustomObject {
    private String className;
    private HashMap<String, Object> fields = new HashMap<>();
    private String customObjectId;
    private String parentId;
    private Date createdAt;

    public QBCustomObject() {
    }

    public QBCustomObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields;
    }

    public void put(String field, Object value) {
        fields.put(field, value);
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
