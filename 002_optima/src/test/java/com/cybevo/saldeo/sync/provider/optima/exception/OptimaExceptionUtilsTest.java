/*
 * Checks the helpers that pull names out of a SQL Server error message once it sits inside a
 * wrapping exception's stack trace text. Each test builds that text with trace and compares the
 * helper's answer, where null or an empty list means no match.
 */
package com.cybevo.saldeo.sync.provider.optima.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

class OptimaExceptionUtilsTest {

    /** The trace as the provider sees it: the wrapper repeats the cause's message. */
    private static String trace(String sqlServerMessage) {
        return ExceptionUtils.getStackTrace(new OptimaProviderException(new SQLException(sqlServerMessage)));
    }

    @Test
    void findsRemovedDatabaseName() {
        // A three-part name yields its first part, and a bracketed name keeps its space and dot
        // once the brackets are dropped.
        assertEquals("Firma_A", OptimaExceptionUtils.findRemovedDatabaseName(trace("Invalid object name 'Firma_A.CDN.Kontrahenci'.")));
        assertEquals("Firma B.2", OptimaExceptionUtils.findRemovedDatabaseName(trace("Invalid object name '[Firma B.2].[CDN].[Bazy]'.")));
        // A two-part name, or a message of another kind, gives null.
        assertNull(OptimaExceptionUtils.findRemovedDatabaseName(trace("Invalid object name 'CDN.Bazy'.")));
        assertNull(OptimaExceptionUtils.findRemovedDatabaseName(trace("Login failed for user 'sa'.")));
    }

    @Test
    void findsLoginAndDatabaseOfFirstAccessError() {
        String message = "The server principal \"DOM\\jan\" is not able to access the database \"Firma_A\" under the current security context.";
        // The login comes first with its backslash kept, then the database.
        assertEquals(List.of("DOM\\jan", "Firma_A"), OptimaExceptionUtils.findDataInErrorBasedOnPattern(trace(message)));
        // A message that does not match gives an empty list, not null.
        assertEquals(List.of(), OptimaExceptionUtils.findDataInErrorBasedOnPattern(trace("Login failed for user 'sa'.")));
    }

    @Test
    void findsDatabaseOfSelectPermissionErrorOnView() {
        // The English and Polish forms both match.
        assertEquals("Firma_A", OptimaExceptionUtils.findDatabaseName(trace(
                "The SELECT permission was denied on the object 'VATAtrybutyView', database 'Firma_A', schema 'CDN'.")));
        assertEquals("Firma_B", OptimaExceptionUtils.findDatabaseName(trace(
                "Nie przyznano uprawnienia SELECT do obiektu 'VATAtrybutyView', bazy danych 'Firma_B', schematu 'CDN'.")));
        // The same text naming Kontrahenci instead of VATAtrybutyView gives null.
        assertNull(OptimaExceptionUtils.findDatabaseName(trace(
                "The SELECT permission was denied on the object 'Kontrahenci', database 'Firma_A', schema 'CDN'.")));
    }
}
