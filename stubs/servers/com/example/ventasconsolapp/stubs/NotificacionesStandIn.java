// Stand-in for the notification web service: an HTTP server on loopback that stores the push
// registrations the setup screens post (per module) in the stand-in's database, and removes a
// token's canal moderno registrations when that module logs out. The portal pages are not rebuilt.
package com.example.ventasconsolapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class NotificacionesStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String h2Url;

    public NotificacionesStandIn(int port, String h2Url) throws IOException {
        this.h2Url = h2Url;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/BI/autovendNotificaciones/index.php", exchange -> registrar(exchange, "autovend"));
        server.createContext("/BI/clientesNotificaciones/index.php", exchange -> registrar(exchange, "clientes"));
        server.createContext("/BI/modernoNotificaciones/index.php", exchange -> registrar(exchange, "moderno"));
        server.createContext("/DM/portalCanalModerno/eliminaSesion.php", this::eliminarSesion);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void registrar(HttpExchange exchange, String modulo) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        responder(exchange, "INSERT INTO NOTIFICACIONES.REGISTROS(MODULO, Token, Correo, Rol, Division, Ceve, Grupo) VALUES (?, ?, ?, ?, ?, ?, ?)",
                modulo, form.get("Token"), form.get("Correo"), form.get("Rol"), form.get("Division"), form.get("Ceve"), form.get("Grupo"));
    }

    private void eliminarSesion(HttpExchange exchange) throws IOException {
        String token = form(exchange.getRequestURI().getRawQuery()).get("token");
        responder(exchange, "DELETE FROM NOTIFICACIONES.REGISTROS WHERE MODULO = 'moderno' AND Token = ?", token);
    }

    private void responder(HttpExchange exchange, String sql, String... values) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try (Connection db = DriverManager.getConnection(h2Url); PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setString(i + 1, values[i]);
                }
                statement.executeUpdate();
            } catch (SQLException e) {
                status = 500;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
