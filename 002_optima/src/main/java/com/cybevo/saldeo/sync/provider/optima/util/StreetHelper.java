package com.cybevo.saldeo.sync.provider.optima.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasa do formatowania nazwy, numeru budynku oraz numeru lokalu
 * <p/>
 * Przyklad wykorzystania:
 * * nazwaUlicy = Lesna, numerBudynku = 1, numerLokalu = 2 -> Lesna 1/2
 * * nazwaUlicy = Lesna, numerBudynku = 1, numerLokalu = null -> Lesna 1 
 * * nazwaUlicy = Lesna, numerBudynku = null, numerLokalu = 2 -> Lesna 2 
 */
public class StreetHelper {
    private StreetHelper() {
    }

    /**
     * Joins the trimmed parts with single spaces; returns null when all three are blank.
     */
    public static String prepareStreet(String streetName, String streetNumber, String localNumber) {
        StringBuilder sb = new StringBuilder();
        String streetNameTrim = StringUtils.trimToNull(streetName);
        String streetNumberTrim = StringUtils.trimToNull(streetNumber);
        String localNumberTrim = StringUtils.trimToNull(localNumber);
        if (streetNameTrim != null) {
            sb.append(streetNameTrim);
        }
        if (streetNumberTrim != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(streetNumberTrim);
        }
        if (localNumberTrim != null) {
            // The slash appears only after a building number; a lone local number follows the
            // street name after a space, or stands alone.
            if (streetNumberTrim != null) {
                sb.append("/");
            } else if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(localNumberTrim);
        }
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }
}
