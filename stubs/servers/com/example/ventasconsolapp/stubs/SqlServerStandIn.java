// Stand-in for the SQL Server that the app reads through jTDS: a TDS server on loopback that takes
// what jTDS 1.3.1 sends by default (TDS 7.1 login, its session batch, sp_prepare/sp_execute calls
// with their parameters) and hands the SQL to an H2 database in its MSSQLServer mode, one
// schema per SQL Server database. Rows, column names and update counts go back as TDS tokens.
package com.example.ventasconsolapp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn implements AutoCloseable {
    private static final int PACKET_SIZE = 4096;
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // SQL_Latin1_General_CP1_CI_AS
    private static final Pattern PARAM_MARKER = Pattern.compile("@P(\\d+)");

    private final String h2Url;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public SqlServerStandIn(int port, String h2Url) throws IOException {
        this.h2Url = h2Url;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "sqlserver-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** SQL Server's dialect as the app writes it, in the form H2's MSSQLServer mode takes. */
    static String adapt(String sql) {
        String s = sql.replace('\u00A0', ' ');
        s = s.replaceAll("(?<=\\w)\\[", " [");                                          // FROM[db] -> FROM [db]
        s = s.replaceAll("(?i)(\\[?\\w+]?)\\s*\\.\\s*\\[?dbo]?\\s*\\.", "$1.");           // db.dbo.table -> schema db
        s = s.replaceAll("(?i)(?<![\\w.\\]])\\[?dbo]?\\s*\\.", "");                      // dbo.table -> login's database
        return s.replaceAll("(?i)\\bAS\\s+'([^']*)'", "AS \"$1\"");                      // AS 'alias'
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread session = new Thread(() -> serve(socket), "sqlserver-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; Connection db = DriverManager.getConnection(h2Url)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map<Integer, String> prepared = new HashMap<>();
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type = readMessage(in, message);
                ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                if (type == 0x10) {
                    login(request, db, reply);
                } else if (type == 0x01) {
                    batch(ucs2(request, request.remaining() / 2), reply);
                } else if (type == 0x03) {
                    rpc(request, db, prepared, reply);
                } else {
                    reply.done(0xFD, 0x20, 0);
                }
                reply.send(out);
            }
        } catch (EOFException e) {
            // the client closed its connection
        } catch (IOException | SQLException e) {
            if (!server.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            clients.remove(socket);
        }
    }

    private static int readMessage(DataInputStream in, ByteArrayOutputStream message) throws IOException {
        int type;
        int status;
        do {
            type = in.readUnsignedByte();
            status = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            in.skipNBytes(4);
            byte[] data = new byte[length - 8];
            in.readFully(data);
            message.write(data);
        } while ((status & 0x01) == 0);
        return type;
    }

    /**
     * The login's user name and password are never read, while SQL Server checks them and refuses
     * a login with bad ones.
     */
    private static void login(ByteBuffer login, Connection db, Reply reply) throws SQLException {
        int offset = login.getShort(68) & 0xFFFF;
        int chars = login.getShort(70) & 0xFFFF;
        login.position(offset);
        String database = ucs2(login, chars);
        if (!database.isEmpty()) {
            db.setSchema(database);
        }
        reply.envChange(1, database, "master");
        reply.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
        // The packet size is always reported as 4096, whatever size the login asked for, while SQL
        // Server takes the size the client requests.
        reply.envChange(4, String.valueOf(PACKET_SIZE), String.valueOf(PACKET_SIZE));
        String product = "Microsoft SQL Server";
        reply.b(0xAD).s(10 + 2 * product.length()).b(1).b(0x71).b(0).b(0).b(1).bvarchar(product).b(8).b(0).b(0).b(0);
        reply.done(0xFD, 0, 0);
    }

    /** A batch: jTDS sends only its session settings this way, right after the login. */
    private static void batch(String sql, Reply reply) {
        // The batch's SQL is never run: a @@MAX_PRECISION query gets a fixed one-row reply of 38
        // and any other batch only a DONE token, while SQL Server executes every statement in it.
        if (sql.contains("@@MAX_PRECISION")) {
            reply.b(0x81).s(1).s(0).s(1).b(0x26).b(4).bvarchar("");
            reply.b(0xD1).b(4).i(38);
            reply.done(0xFD, 0x11, 1);
        }
        reply.done(0xFD, 0, 0);
    }

    private static void rpc(ByteBuffer request, Connection db, Map<Integer, String> prepared, Reply reply) {
        // jTDS calls sp_prepare (11) and sp_execute (12) by their ids
        int procedure = (request.getShort() & 0xFFFF) == 0xFFFF ? request.getShort() : -1;
        // Any other procedure, including one called by name, gets an error here, while SQL Server
        // runs it.
        if (procedure != 11 && procedure != 12) {
            reply.error("Only sp_prepare and sp_execute are served here");
            reply.done(0xFE, 0x02, 0);
            return;
        }
        request.getShort(); // option flags
        List<Object> params = new ArrayList<>();
        while (request.hasRemaining()) {
            int nameChars = request.get() & 0xFF;
            request.position(request.position() + 2 * nameChars + 1); // parameter name, status
            params.add(readValue(request));
        }
        if (procedure == 11) { // sp_prepare(@handle OUTPUT, @params, @stmt, @options)
            int handle = prepared.size() + 1;
            prepared.put(handle, (String) params.get(2));
            reply.b(0x79).i(0);
            reply.b(0xAC).s(0).bvarchar("").b(1).s(0).s(0).b(0x26).b(4).b(4).i(handle);
        } else { // sp_execute(@handle, values...)
            execute(prepared.get((Integer) params.get(0)), params.subList(1, params.size()), db, reply);
            reply.b(0x79).i(0);
        }
        reply.done(0xFE, 0, 0);
    }

    private static Object readValue(ByteBuffer in) {
        int type = in.get() & 0xFF;
        if (type == 0x26) { // INTN
            in.get();
            int length = in.get();
            return length == 0 ? null : in.getInt();
        }
        if (type == 0xE7) { // NVARCHAR
            in.position(in.position() + 7); // maximum length, collation
            int length = in.getShort() & 0xFFFF;
            return length == 0xFFFF ? null : ucs2(in, length / 2);
        }
        // Only int and nvarchar parameters are read and any other type throws, while SQL Server
        // accepts all of its parameter types.
        throw new IllegalArgumentException("Unsupported parameter type 0x" + Integer.toHexString(type));
    }

    private static String ucs2(ByteBuffer in, int chars) {
        byte[] data = new byte[chars * 2];
        in.get(data);
        return new String(data, StandardCharsets.UTF_16LE);
    }

    /** Runs one prepared statement whose parameters are @P0, @P1... */
    private static void execute(String sql, List<Object> values, Connection db, Reply reply) {
        List<Object> ordered = new ArrayList<>();
        Matcher marker = PARAM_MARKER.matcher(sql);
        StringBuffer jdbc = new StringBuffer();
        while (marker.find()) {
            ordered.add(values.get(Integer.parseInt(marker.group(1))));
            marker.appendReplacement(jdbc, "?");
        }
        marker.appendTail(jdbc);
        try (PreparedStatement statement = db.prepareStatement(adapt(jdbc.toString()))) {
            for (int i = 0; i < ordered.size(); i++) {
                statement.setObject(i + 1, ordered.get(i));
            }
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    reply.done(0xFF, 0x11, rows(rs, reply));
                }
            } else {
                reply.done(0xFF, 0x11, statement.getUpdateCount());
            }
        } catch (SQLException e) {
            reply.error(e.getMessage());
            reply.done(0xFF, 0x03, 0);
        }
    }

    private static int rows(ResultSet rs, Reply reply) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        int[] kinds = new int[columns];
        reply.b(0x81).s(columns);
        for (int c = 0; c < columns; c++) {
            kinds[c] = kind(meta.getColumnType(c + 1));
            reply.s(0).s(1);
            if (kinds[c] == 0xE7) {
                reply.b(0xE7).s(8000).bytes(COLLATION);
            } else {
                reply.b(kinds[c]).b(kinds[c] == 0x26 ? 4 : 8);
            }
            reply.bvarchar(meta.getColumnLabel(c + 1));
        }
        int count = 0;
        while (rs.next()) {
            reply.b(0xD1);
            for (int c = 0; c < columns; c++) {
                if (kinds[c] == 0xE7) {
                    String value = rs.getString(c + 1);
                    if (value == null) {
                        reply.s(0xFFFF);
                    } else {
                        reply.s(value.length() * 2).bytes(value.getBytes(StandardCharsets.UTF_16LE));
                    }
                } else if (rs.getObject(c + 1) == null) {
                    reply.b(0);
                } else if (kinds[c] == 0x26) {
                    reply.b(4).i(rs.getInt(c + 1));
                } else {
                    reply.b(8).l(Double.doubleToLongBits(rs.getDouble(c + 1)));
                }
            }
            count++;
        }
        return count;
    }

    /** The TDS type a column is sent as: int, float or nvarchar. */
    private static int kind(int sqlType) {
        // Decimal and numeric columns go out as float, and dates, binary and all other types as
        // nvarchar, while SQL Server sends each in its own TDS type.
        switch (sqlType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
                return 0x26;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
                return 0x6D;
            default:
                return 0xE7;
        }
    }

    /** The tokens of one reply, little-endian, sent in packets of PACKET_SIZE bytes. */
    private static final class Reply {
        private final ByteArrayOutputStream tokens = new ByteArrayOutputStream();

        Reply b(int value) {
            tokens.write(value);
            return this;
        }

        Reply s(int value) {
            return b(value).b(value >> 8);
        }

        Reply i(int value) {
            return s(value).s(value >> 16);
        }

        Reply l(long value) {
            return i((int) value).i((int) (value >> 32));
        }

        Reply bytes(byte[] value) {
            tokens.write(value, 0, value.length);
            return this;
        }

        Reply bvarchar(String value) {
            return b(value.length()).bytes(value.getBytes(StandardCharsets.UTF_16LE));
        }

        void envChange(int type, String now, String before) {
            b(0xE3).s(3 + 2 * (now.length() + before.length())).b(type).bvarchar(now).bvarchar(before);
        }

        void done(int token, int status, int count) {
            b(token).s(status).s(0).i(count);
        }

        void error(String message) {
            String server = "stand-in";
            b(0xAA).s(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2);
            i(50000).b(1).b(16).s(message.length()).bytes(message.getBytes(StandardCharsets.UTF_16LE));
            bvarchar(server).b(0).s(0);
        }

        void send(OutputStream out) throws IOException {
            byte[] data = tokens.toByteArray();
            int position = 0;
            int packet = 1;
            do {
                int length = Math.min(PACKET_SIZE - 8, data.length - position);
                boolean last = position + length == data.length;
                out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8),
                        0, 0, (byte) packet++, 0});
                out.write(data, position, length);
                position += length;
            } while (position < data.length);
            out.flush();
        }
    }
}
