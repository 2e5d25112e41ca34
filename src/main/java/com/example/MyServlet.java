/*
 * Serves one HTML page at the root path that can make an outbound HTTP GET, dump a MySQL table, or
 * both, before rendering the forms that trigger them. GET and POST both go through processRequest,
 * which writes the page top to bottom on one writer, so each callout's result appears above its
 * form. The HTTP branch uses a client whose DNS resolver rejects link-local addresses. The
 * database branch builds its JDBC URL from percent-encoded form values. Fetched bodies, cell
 * values and error messages pass through escapeHtml before they are written.
 */
package com.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebServlet("/")
public class MyServlet extends HttpServlet {

    /**
     * The logger is looked up by the name "debug" rather than by class, and it receives the whole
     * HTTP response body.
     */
    private static final Logger logger = LogManager.getLogger("debug");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Both verbs share one handler, so a form post and a plain page load render the same page.
        processRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        out.println("<html><head><title>Web App</title></head><body>");

        // Any non-null value, even an empty one, enters this branch; a malformed URL makes HttpGet
        // throw, and the catch below reports it.
        if (req.getParameter("httpUrl") != null) {
            String httpUrl = req.getParameter("httpUrl");
            // The client is built per request and closed by try-with-resources; every host it
            // connects to is resolved through resolveOutsideLinkLocal.
            try (CloseableHttpClient httpClient = HttpClients.custom().setDnsResolver(MyServlet::resolveOutsideLinkLocal).build()) {
                HttpGet request = new HttpGet(httpUrl);
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    String httpResponse = EntityUtils.toString(response.getEntity());
                    out.println("<h1>HTTP Response:</h1><pre>" + escapeHtml(httpResponse) + "</pre>");
                    logger.debug("http callout made with response {}",httpResponse);
                }
            } catch (Exception e) {
                // This catch covers bad URIs, I/O failures and the resolver's
                // UnknownHostException; a null message prints as "null".
                out.println("<h2 style='color:red;'>HTTP Error:</h2><p>" + escapeHtml(e.getMessage()) + "</p>");
            }
        }

        out.println("<h1>HTTP Callout from servlet</h1><form method='post'>");
        out.println("URL: <input type='text' name='httpUrl' value='https://jsonplaceholder.typicode.com/todos/1'><br>");
        out.println("<button type='submit'>Make Callout</button></form>");

        // Only dbIp gates this branch, so the other parameters may still be null here.
        if (req.getParameter("dbIp") != null) {
            String dbIp = req.getParameter("dbIp");
            String dbPort = req.getParameter("dbPort");
            String dbName = req.getParameter("dbName");
            String dbUser = req.getParameter("dbUser");
            String dbPass = req.getParameter("dbPass");
            String tableName = req.getParameter("tableName");

            String jdbcUrl = "jdbc:mysql://" + encodeUrlPart(dbIp) + ":" + encodeUrlPart(dbPort) + "/" + encodeUrlPart(dbName);

            try {
                // If loading fails, the page notes it and continues, and getConnection below then
                // fails with an SQLException shown in the DB error block.
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                out.println("com.mysql.cj.jdbc.Driver class is not loaded");
            }

            try (Connection connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPass)) {
                // Quote the table name as a MySQL identifier so it cannot extend the statement
                String quotedTable = tableName == null ? null : "`" + tableName.replace("`", "``") + "`";
                // A null tableName yields "SELECT * FROM null", and a table named a`b becomes
                // `a``b`.
                String query = "SELECT * FROM " + quotedTable;
                try (ResultSet resultSet = connection.createStatement().executeQuery(query)) {
                    // Get metadata about the result set
                    ResultSetMetaData rsmd = resultSet.getMetaData();
                    int colNum = rsmd.getColumnCount();

                    out.println("<h2>Database Result:</h2>");
                    out.println("<div>");
                    while (resultSet.next()) {
                        // Iterate through all columns dynamically (JDBC columns are 1-based)
                        for (int i = 1; i <= colNum; i++) {
                            // SQL NULL cells come back as null and print as "null", each followed
                            // by " | ".
                            out.println(escapeHtml(resultSet.getString(i)) + " | ");
                        }
                        out.println("<br>"); // New line per row
                    }
                    out.println("</div>");
                    logger.debug("query done successfully ");
                }
            } catch (SQLException e) {
                // Only SQLException is caught here; any other exception leaves the method with the
                // page unfinished.
                out.println("<h2 style='color:red;'>DB Error:</h2><p>" + escapeHtml(e.getMessage()) + "</p>");
            }
        }

        // The form is written whether or not a query ran, so results stay above it.
        out.println("<h1>Database Callout</h1><form method='post'>");
        out.println("DB IP: <input type='text' name='dbIp'><br>");
        out.println("DB Port: <input type='text' name='dbPort' value='3306'><br>");  // Default MySQL port
        out.println("DB Name: <input type='text' name='dbName'><br>");
        out.println("DB User: <input type='text' name='dbUser'><br>");
        out.println("DB Password: <input type='password' name='dbPass'><br>");
        out.println("Table Name: <input type='text' name='tableName'><br>");
        out.println("<button type='submit'>Make Callout</button></form>");
        out.println("<a href=\"secondPage\"> <button> second page</button></a> ");
        out.println("</body></html>");
    }

    // Escapes text for safe display inside HTML; null stays null
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that entities made by later replacements are not
        // encoded again; "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Encodes a form value as one part of the JDBC URL, so it cannot add hosts or driver properties
    private static String encodeUrlPart(String text) {
        // String.valueOf turns null into "null", and URLEncoder encodes a space as "+".
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }

    // Resolves a host for the HTTP callout, refusing link-local addresses such as cloud metadata endpoints
    private static InetAddress[] resolveOutsideLinkLocal(String host) throws UnknownHostException {
        // getAllByName throws UnknownHostException when the host cannot be resolved, which the
        // HTTP branch's catch reports.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) {
            // A single link-local address among several rejects the whole host, for example any
            // 169.254.x.x or fe80:: address.
            if (address.isLinkLocalAddress()) {
                throw new UnknownHostException(host + " is a link-local address");
            }
        }
        return addresses;
    }

}
