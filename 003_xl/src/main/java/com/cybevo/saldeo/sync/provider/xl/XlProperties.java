/*
 * Holds the configuration keys that the XL provider looks up in its property map, plus the default
 * list of contractor types used when no list is configured. Each value is reached through a static
 * getter.
 */
package com.cybevo.saldeo.sync.provider.xl;

import java.util.Arrays;
import java.util.List;

public abstract class XlProperties {

    private static final String DB_DRIVER_PROPERTY_NAME = "db.driver";
    private static final String DB_CONNECTION_URL_PROPERTY_NAME = "db.connection.url";
    private static final String DB_USER_PROPERTY_NAME = "db.user";
    private static final String DB_PASSWORD_PROPERTY_NAME = "db.password";
    private static final String DB_CONF_PROPERTY_NAME = "db.conf";
    private static final String DB_CONF_EXCLUDE_PROPERTY_NAME = "db.conf.exclude";
    private static final String SETTING_CONTRACTOR_SYNC_TYPES_NAME = "settings.contractor.synchronize.types";
    /**
     * Arrays.asList gives a fixed-size list, and the getter hands out this same instance to every
     * caller. Adding to or removing from it throws UnsupportedOperationException.
     */
    private static final List<Byte> DEFAULT_SYNC_CONTRACTOR_TYPES = Arrays.asList(Byte.valueOf((byte)0), Byte.valueOf((byte)8), Byte.valueOf((byte)24));

    public static String getDbDriverPropertyName() {
        return DB_DRIVER_PROPERTY_NAME;
    }

    public static String getDbConnectionUrlPropertyName() {
        return DB_CONNECTION_URL_PROPERTY_NAME;
    }

    public static String getDbUserPropertyName() {
        return DB_USER_PROPERTY_NAME;
    }

    public static String getDbPasswordPropertyName() {
        return DB_PASSWORD_PROPERTY_NAME;
    }

    public static String getDbConfPropertyName() {
        return DB_CONF_PROPERTY_NAME;
    }

    public static String getDbConfExcludePropertyName() {
        return DB_CONF_EXCLUDE_PROPERTY_NAME;
    }

    public static String getSettingContractorSyncTypesName() {
        return SETTING_CONTRACTOR_SYNC_TYPES_NAME;
    }

    public static List<Byte> getDefaultSyncContractorTypes() {
        return DEFAULT_SYNC_CONTRACTOR_TYPES;
    }
}
