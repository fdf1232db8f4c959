/*
 * Checks two helpers with fixed inputs. The distance between two coordinate pairs comes back as a
 * string of whole kilometres, and textIsNull is true only for the literal text "null", not for
 * null or an empty string.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbeto.whatsup.facechat.chat.utils.StringUtils;
import com.galbeto.whatsup.facechat.util.LocationUtil;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void distanceIsInWholeKilometres() {
        assertEquals("325", LocationUtil.calcDistance(37.5665, 126.978, 35.1796, 129.0756));
        // The two points differ by 0.0035 degrees of latitude, roughly 0.4 km, and must give "0",
        // so a distance under one kilometre does not round up.
        assertEquals("0", LocationUtil.calcDistance(37.5665, 126.978, 37.5700, 126.978));
    }

    @Test
    public void onlyTheTextNullIsNull() {
        assertTrue(StringUtils.textIsNull("null"));
        assertFalse(StringUtils.textIsNull(null));
        assertFalse(StringUtils.textIsNull(""));
    }
}
