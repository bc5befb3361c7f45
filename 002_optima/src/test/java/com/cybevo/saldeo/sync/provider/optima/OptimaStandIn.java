package com.cybevo.saldeo.sync.provider.optima;

import com.cybevo.saldeo.sync.provider.commons.AbstractProvider;
import com.cybevo.saldeo.sync.provider.commons.ProviderFactory;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.h2.tools.RunScript;

/**
 * An in-memory database of its own on the SQL Server stand-in, made from the ERP schema script,
 * and the provider on it made as the host makes it.
 */
final class OptimaStandIn {

    private static final String DRIVER = "com.cybevo.saldeo.sync.provider.stubs.sqlserver.StandInDriver";

    private final String url = "jdbc:sqlserver-standin:mem:" + UUID.randomUUID();

    OptimaStandIn(boolean schema) throws Exception {
        Class.forName(DRIVER);
        try (Connection connection = DriverManager.getConnection(url);
             Reader script = new InputStreamReader(getClass().getResourceAsStream("/schema/optima.sql"), StandardCharsets.UTF_8)) {
            if (schema) {
                RunScript.execute(connection, script);
            }
        }
    }

    /**
     * Inserts rows into CDN.table: the values of the columns, row after row.
     */
    void insert(String table, String columns, Object... values) throws Exception {
        int width = columns.split(",").length;
        run("INSERT INTO CDN." + table + " (" + columns + ") VALUES (" + "?, ".repeat(width - 1) + "?)", width, values);
    }

    void execute(String sql, Object... values) throws Exception {
        run(sql, values.length, values);
    }

    private void run(String sql, int width, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i % width + 1, values[i]);
                if (i % width == width - 1) {
                    statement.addBatch();
                }
            }
            if (width == 0) {
                statement.execute();
            }
            statement.executeBatch();
        }
    }

    /**
     * The provider with the stand-in's settings and then the given key/value pairs; a null value
     * removes the key.
     */
    AbstractProvider provider(String... settings) throws Exception {
        Map<String, String> properties = new HashMap<>(Map.of("db.driver", DRIVER, "db.connection.url", url,
                "db.user", "sa", "db.password", ""));
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(settings[i], settings[i + 1]);
            properties.values().remove(null);
        }
        Class.forName(OptimaProvider.class.getName());
        return ProviderFactory.getInstance().createProvider(OptimaProvider.class.getName(), properties);
    }

    /**
     * The provider after the configuration database's version row is set to the text.
     */
    AbstractProvider providerOfVersion(String version) throws Exception {
        execute("DELETE FROM CDN.KonfigCDN");
        insert("KonfigCDN", "SYK_ID, SYK_Wartosc", 3, version);
        return provider();
    }
}
