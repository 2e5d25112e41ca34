/*
 * Tests the servlet by calling doGet or doPost with mocked request and response objects and
 * checking the HTML written to the response. The HTTP callout tests either run a local HttpServer
 * on an ephemeral port or use a port that was just released. The database tests rebuild a table on
 * a local MySQL-protocol server before each request. The same form is then sent with a valid table
 * name, a missing one or a tampered one.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class MyServletTest {

    // The server and account that db/start-mariadb.sh creates
    private static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/appdb";

    /**
     * Parameters come from the map, so a name missing from it reads as null. An empty map sends a
     * GET and any other map sends a POST. The page is whatever the servlet wrote to the captured
     * writer.
     */
    private String request(Map<String, String> params) throws Exception {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getParameter(anyString())).thenAnswer(call -> params.get(call.getArgument(0)));
        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(resp.getWriter()).thenReturn(new PrintWriter(body));
        if (params.isEmpty()) {
            new MyServlet().doGet(req, resp);
        } else {
            new MyServlet().doPost(req, resp);
        }
        return body.toString();
    }

    @Test
    void getShowsBothFormsAndNoResult() throws Exception {
        String page = request(Map.of());
        assertTrue(page.contains("<h1>HTTP Callout from servlet</h1>"));
        assertTrue(page.contains("<h1>Database Callout</h1>"));
        // A plain GET should render both forms and no result or error section.
        assertFalse(page.contains("Response:") || page.contains("Result:") || page.contains("Error:"));
    }

    @Test
    void httpCalloutShowsBodyEscaped() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] bytes = "<b>Tom & Jerry</b>".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the byte count, so the client reads the whole body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            // The markup characters in the body must come back as entities inside the pre block.
            assertTrue(request(Map.of("httpUrl", url))
                    .contains("<h1>HTTP Response:</h1><pre>&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;</pre>"));
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void httpCalloutToClosedPortShowsError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port that most likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String page = request(Map.of("httpUrl", "http://127.0.0.1:" + port + "/"));
        assertTrue(page.contains("HTTP Error:"));
        assertFalse(page.contains("HTTP Response:"));
    }

    /**
     * Always recreates callout_rows with the rows (1, "a<b") and (2, "c&d"), whatever table name
     * is passed. It then returns form fields for that database together with the given name.
     */
    private static Map<String, String> dbForm(String tableName) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "app", "app")) {
            // Dropping the table first means repeated runs start with exactly two rows.
            connection.createStatement().execute("DROP TABLE IF EXISTS callout_rows");
            connection.createStatement().execute("CREATE TABLE callout_rows (id INT, name VARCHAR(20))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO callout_rows VALUES (?, ?)")) {
                String[] names = {"a<b", "c&d"};
                for (int i = 0; i < names.length; i++) {
                    insert.setInt(1, i + 1);
                    insert.setString(2, names[i]);
                    insert.executeUpdate();
                }
            }
        }
        return Map.of("dbIp", "127.0.0.1", "dbPort", "3306", "dbName", "appdb",
                "dbUser", "app", "dbPass", "app", "tableName", tableName);
    }

    @Test
    void dbCalloutPrintsEveryRowEscaped() throws Exception {
        String page = request(dbForm("callout_rows"));
        // If the heading is missing, indexOf returns -1 and substring throws, which fails the
        // test.
        String result = page.substring(page.indexOf("<h2>Database Result:</h2>"));
        // Each column value is followed by " | " and a newline, and each row ends with "<br>".
        assertTrue(result.contains("1 | \na&lt;b | \n<br>"));
        assertTrue(result.contains("2 | \nc&amp;d | \n<br>"));
    }

    @Test
    void dbCalloutErrors() throws Exception {
        String missing = request(dbForm("no_such_table"));
        assertTrue(missing.contains("DB Error:"));
        // A backtick and a trailing SQL comment in the table name must give an error and show no
        // row data.
        String injected = request(dbForm("callout_rows` -- "));
        assertTrue(injected.contains("DB Error:"));
        assertFalse(injected.contains("a&lt;b"));
        Map<String, String> otherDatabase = new HashMap<>(dbForm("callout_rows"));
        // A database name containing '#' must also give an error.
        otherDatabase.put("dbName", "appdb#2");
        assertTrue(request(otherDatabase).contains("DB Error:"));
    }
}
