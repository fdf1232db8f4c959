/*
 * Helpers for QuickBlox custom objects: reading one field as text, building a new Point record,
 * and telling server response errors apart from other throwables.
 */
package com.galbeto.whatsup.facechat.util;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.HashMap;

public class QBCustomObjectUtils {
    public static String parseField(String fieldName, QBCustomObject object) {
        Object found = object.getFields().get(fieldName);

        // Returns null both when the field is absent and when it is stored as null. A numeric
        // field such as 5 comes back as "5".
        return found != null ? found.toString() : null;
    }

    /**
     * Null arguments are stored as null map entries rather than being left out.
     */
    public static QBCustomObject createCustomObject(Integer point, Integer charge, Integer use_point, Integer give_point, Integer rel_id) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("point", point);
        fields.put("charge", charge);
        fields.put("use_point", use_point);
        fields.put("give_point", give_point);
        fields.put("rel_id", rel_id);

        QBCustomObject newCustomObject = new QBCustomObject();
        newCustomObject.setClassName("Point");
        newCustomObject.setFields(fields);
        return newCustomObject;
    }

    public static boolean checkQBException(Throwable ex) {
        boolean status = false;

        // instanceof is false for null, so a null throwable yields false. Subclasses of
        // QBResponseException yield true.
        if (ex instanceof QBResponseException) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }
}
