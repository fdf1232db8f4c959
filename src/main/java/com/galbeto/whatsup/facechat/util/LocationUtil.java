/*
 * Computes the great-circle distance with the spherical law of cosines on an Earth radius given in
 * meters, and returns whole kilometers as a string.
 */
package com.galbeto.whatsup.facechat.util;

public class LocationUtil {
    public static String calcDistance(double lat1, double lon1, double lat2, double lon2) {

        double EARTH_R = 6371000;
        double Rad = Math.PI / 180;
        double radLat1 = Rad * lat1;
        double radLat2 = Rad * lat2;
        double b = Rad * (lon1 - lon2);
        double distance = EARTH_R * Math.acos(Math.sin(radLat1) * Math.sin(radLat2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(b));
        // For two points one degree of latitude apart, distance is about 111195 m, and
        // round(111.195) gives "111".
        long rslt = Math.round(distance / 1000);
        String result = "" + rslt;

        return result;
    }
}
