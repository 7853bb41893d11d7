// Starts the SQL Server and notification web service stand-ins on the ports of the app's settings
// (servidor_bd, servidor_web) over a fresh H2 database loaded with stubs/data/sqlserver.sql.
package com.example.ventasconsolapp.stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandIns implements AutoCloseable {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final String h2Url = "jdbc:h2:mem:standin" + DATABASES.incrementAndGet()
            + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private final SqlServerStandIn sqlServer;
    private final NotificacionesStandIn web;

    /** servidorBd and servidorWeb are the settings' host:port values. */
    public StandIns(String servidorBd, String servidorWeb) throws IOException, SQLException {
        try (Connection db = database()) {
            db.createStatement().execute("RUNSCRIPT FROM 'classpath:/sqlserver.sql'");
        }
        sqlServer = new SqlServerStandIn(port(servidorBd), h2Url);
        web = new NotificacionesStandIn(port(servidorWeb), h2Url);
    }

    /** A connection to the stand-ins' database, to look at what the app wrote. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection(h2Url);
    }

    @Override
    public void close() throws IOException, SQLException {
        web.close();
        sqlServer.close();
        try (Connection db = database()) {
            db.createStatement().execute("SHUTDOWN");
        }
    }

    private static int port(String hostPort) {
        return Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
    }
}
