/*
 * Process-wide map from Movie id to Movie. LinkedHashMap keeps insertion order, and adding an
 * existing id replaces the value in place without moving it.
 */
package com.galbeto.whatsup.facechat.movie;

import java.util.LinkedHashMap;
import java.util.Map;

public class MovieDataHolder {
    private static MovieDataHolder instance;
    private final Map<String, Movie> movieMap = new LinkedHashMap<>();

    public static synchronized MovieDataHolder getInstance() {
        if (instance == null) {
            instance = new MovieDataHolder();
        }
        return instance;
    }

    /**
     * Returns the live map itself, so changes made by callers change the shared store.
     */
    public Map<String, Movie> getMovieMap() {
        return movieMap;
    }

    public void addMovieToMap(Movie movie) {
        movieMap.put(movie.getId(), movie);
    }

    public void clear() {
        movieMap.clear();
    }
}
