/*
 * Converts between epoch milliseconds and XL's integer timestamps, counted in seconds from
 * 1990-01-01 00:00 in the JVM's default time zone. It also turns stored sync parameters into
 * integers and builds the SQL filter that resumes fetching after the last id or update. getLastId
 * and getLastUpdate return Integer.MIN_VALUE when a value is absent or unparseable.
 * createLastFilterForQuery treats any non-positive value as no filter, so the two are meant to be
 * used together. The epoch is computed once when the class loads.
 */
package com.cybevo.saldeo.sync.provider.xl.util;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for convert data from XL.
 */
public abstract class XlProviderUtils {

    private static final Logger LOG = LoggerFactory.getLogger(XlProviderUtils.class);

    /**
     * Holds null only if parsing fails, and then both conversions return null.
     */
    private static final Long START_EPOCH = initEpoch();

    /**
     * Integer division truncates toward zero. For example, a time 90,500 ms after the epoch gives
     * 90.
     */
    public static Integer getXlLongDateFromMillis(Long millis) {
        if (START_EPOCH != null && millis != null) {
            return (int) (((millis - START_EPOCH)/1000));
        }

        return null;
    }

    /**
     * Multiplying by 1000L makes the arithmetic long, so large second counts do not overflow int
     * before the epoch is added.
     */
    public static Long getMillisFromXlLongDate(Integer longDate) {
        if (START_EPOCH != null && longDate != null) {
            return START_EPOCH + longDate*1000L;
        }

        return null;
    }

    public static Date getXlLongDateStartEpoch() {

        return new Date(START_EPOCH);
    }

    /**
     * StringUtils.join writes null elements as empty strings. For example, ("A", null, "B") gives
     * "A  B", and an all-blank input gives null.
     */
    public static String joinWithSpaceAndTrimToNull(String... names) {
        return StringUtils.trimToNull(StringUtils.join(names, " "));
    }

    /**
     * Only a string that parses as a positive integer is true. "2" is true, while "0", "-1" and
     * "yes" are false.
     */
    public static boolean toBoolean(String value) {
        if (StringUtils.isNotBlank(value)) {
            int intBool = 0;
            try {
                intBool = Integer.parseInt(value);
                return intBool > 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * parameters itself must be non-null. A missing, blank or unparseable value returns
     * Integer.MIN_VALUE, which createLastFilterForQuery treats as no id filter.
     */
    public static Integer getLastId(ProviderParameters parameters, String lastIdKey, String companyProgramId) {
        Integer lastId = Integer.MIN_VALUE;
        if (parameters.getParameters() != null
                && parameters.getParameters().containsKey(lastIdKey)) {
            String lastIdParameter = parameters.getParameters().get(lastIdKey);
            if (StringUtils.isNotBlank(lastIdParameter)) {
                try {
                    lastId = Integer.parseInt(lastIdParameter);
                } catch (NumberFormatException e) {
                    LOG.debug("[companyId={}]: Cannot parse last id = {}", companyProgramId, lastIdParameter);
                }
            }
        }
        return lastId;
    }

    /**
     * Works like getLastId, including the Integer.MIN_VALUE result, but for the last-update key.
     */
    public static Integer getLastUpdate(ProviderParameters parameters, String lastUpdateKey, String companyProgramId) {
        Integer lastUpdate = Integer.MIN_VALUE;
        if (parameters.getParameters() != null
                && parameters.getParameters().containsKey(lastUpdateKey)) {
            String lastUpdateParameter = parameters.getParameters().get(lastUpdateKey);
            if (StringUtils.isNotBlank(lastUpdateParameter)) {
                try {
                    lastUpdate = Integer.parseInt(lastUpdateParameter);
                } catch (NumberFormatException e) {
                    LOG.debug("[companyId={}]: Cannot parse last update = {}", companyProgramId, lastUpdateParameter);
                }
            }
        }
        return lastUpdate;
    }

    /**
     * Both arguments are unboxed, so neither may be null. With lastId 5 and lastUpdate 10 the
     * result is "AND ( idCol > ? OR updateCol > ? )". With only lastId it is "AND ( idCol > ? )",
     * with only lastUpdate it is "AND updateCol > ?", and with neither it is null. Placeholders
     * must be bound in that order, id before update.
     */
    public static String createLastFilterForQuery(Integer lastId, String idCol, Integer lastUpdate, String updateCol) {
        String filter = null;
        if (lastId > 0) {
            filter = "AND ( " + idCol + " > ?";
        }
        if (lastUpdate > 0) {
            if (filter != null) {
                filter += " OR " + updateCol + " > ? )";
            } else {
                filter = "AND " + updateCol + " > ?";
            }
        } else {
            if (filter != null) {
                filter += " )";
            }
        }
        return filter;
    }

    /**
     * The date is parsed in the JVM's default time zone, so the epoch's millisecond value depends
     * on that zone. The Polish locale does not affect this all-numeric pattern.
     */
    private static Long initEpoch() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pl", "PL")).parse("1990-01-01 00:00:00").getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
