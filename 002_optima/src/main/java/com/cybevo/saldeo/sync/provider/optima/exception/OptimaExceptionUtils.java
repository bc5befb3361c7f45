package com.cybevo.saldeo.sync.provider.optima.exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads names out of SQL Server error messages found in a stack-trace text. A wrapped exception
 * repeats its cause's message, so each method uses the first occurrence only.
 */
public final class OptimaExceptionUtils {

    /**
     * Error 208, e.g. "Invalid object name 'Firma.CDN.Kontrahenci'." The name is shown as written
     * in the query, so its parts may be bracketed.
     */
    private static final Pattern INVALID_OBJECT_NAME = Pattern.compile("Invalid object name '([^'\\r\\n]*)'");

    /**
     * Error 916; the login comes first, the database second.
     */
    private static final Pattern PRINCIPAL_CANNOT_ACCESS_DATABASE = Pattern.compile(
            "The server principal \"(.*?)\" is not able to access the database \"(.*?)\" under the current security context\\.");

    /**
     * Error 229 on the view, e.g. "The SELECT permission was denied on the object
     * 'VATAtrybutyView', database 'Firma', schema 'CDN'." Both languages name the object, the
     * database and the schema in that order, so the database is the quoted value after the view.
     */
    private static final Pattern SELECT_DENIED_ON_VIEW = Pattern.compile(
            "(?:The SELECT permission was denied|Nie przyznano uprawnienia SELECT)[^'\\r\\n]*'VATAtrybutyView'[^'\\r\\n]*'([^'\\r\\n]+)'");

    private OptimaExceptionUtils() {
    }

    /**
     * Gives the database part of the first invalid three- or four-part object name, brackets
     * removed, or null when there is none.
     */
    public static String findRemovedDatabaseName(String stackTrace) {
        Matcher matcher = INVALID_OBJECT_NAME.matcher(stackTrace);
        if (!matcher.find()) {
            return null;
        }
        List<String> parts = splitObjectName(matcher.group(1));
        // <db>.<schema>.<table> or <server>.<db>.<schema>.<table>; shorter names name no database.
        return parts.size() >= 3 ? StringUtils.trimToNull(parts.get(parts.size() - 3)) : null;
    }

    /**
     * Gives [login, database] from the first "server principal ... is not able to access the
     * database ..." message, or an empty list.
     */
    public static List<String> findDataInErrorBasedOnPattern(String stackTrace) {
        Matcher matcher = PRINCIPAL_CANNOT_ACCESS_DATABASE.matcher(stackTrace);
        if (matcher.find()) {
            return Arrays.asList(matcher.group(1), matcher.group(2));
        }
        return Collections.emptyList();
    }

    /**
     * Gives the database named in the first SELECT permission error on VATAtrybutyView, in
     * English or Polish, or null.
     */
    public static String findDatabaseName(String stackTrace) {
        Matcher matcher = SELECT_DENIED_ON_VIEW.matcher(stackTrace);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Splits at dots outside brackets and unquotes bracketed parts ("]]" stands for "]"), e.g.
     * "[a.b].CDN.X" gives [a.b, CDN, X].
     */
    private static List<String> splitObjectName(String name) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean inBrackets = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (inBrackets) {
                if (c == ']' && i + 1 < name.length() && name.charAt(i + 1) == ']') {
                    part.append(']');
                    i++;
                } else if (c == ']') {
                    inBrackets = false;
                } else {
                    part.append(c);
                }
            } else if (c == '[') {
                inBrackets = true;
            } else if (c == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }
}
