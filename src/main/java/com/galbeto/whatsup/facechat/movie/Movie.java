package com.galbeto.whatsup.facechat.movie;

import com.quickblox.customobjects.model.QBCustomObject;

/**
 * A "Movie" custom object kept in MovieDataHolder under its id.
 */
public class Movie {
    private final String id;

    public Movie(QBCustomObject customObject) {
        this.id = customObject.getCustomObjectId();
    }

    public String getId() {
        return id;
    }
}
