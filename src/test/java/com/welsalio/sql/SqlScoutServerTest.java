/*
 * Runs the SQL server inside a Robolectric application and checks each command's XML reply over
 * its local socket. Before every test, shop.db is created with an items table holding one row of
 * each storage class and an empty tags table, other.db is created empty, and a server is started
 * under a fresh name. Each test builds a request from a command number and XML arguments, sends it
 * through the client after the version handshake, and compares the reply text. Writes are then
 * checked by reading shop.db directly.
 */
package com.welsalio.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlScoutServerTest {
    /**
     * Database argument naming shop.db, put in front of most requests' other arguments.
     */
    private static final String SHOP = "<database><![CDATA[shop.db]]></database>";

    private Application app;
    /**
     * Full name the client connects to: the server name behind the welsalio.sql. prefix.
     */
    private String socketName;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        SQLiteDatabase shop = app.openOrCreateDatabase("shop.db", Context.MODE_PRIVATE, null);
        // The columns cover INTEGER, TEXT, REAL and BLOB types plus NOT NULL and primary key
        // flags, all of which describesATable expects back.
        shop.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY, name TEXT NOT NULL, price REAL, photo BLOB, note TEXT)");
        shop.execSQL("CREATE TABLE tags(label TEXT)");
        // One row holding an integer, text, real, a two-byte blob and a null, which runsAQuery
        // expects as type codes 1, 3, 2, 4 and 0.
        shop.execSQL("INSERT INTO items VALUES(1, 'pen', 1.5, X'6162', NULL)");
        shop.close();
        // A second, empty database, so the listing test sees more than one.
        app.openOrCreateDatabase("other.db", Context.MODE_PRIVATE, null).close();

        // nanoTime makes each test's server name, and so its socket, distinct from those of
        // earlier tests.
        String serverName = "test" + System.nanoTime();
        socketName = "welsalio.sql." + serverName;
        SqlScoutServer.create(app, serverName);
    }

    /** Sends one request and returns the reply less its XML declaration. */
    private String reply(String request) throws IOException {
        String xml = SqlScoutClient.send(socketName, SqlScoutClient.VERSION, request);
        // A reply with no <response element makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return xml.substring(xml.indexOf("<response"));
    }

    private static String request(int command, String arguments) {
        return "<request><command>" + command + "</command>" + arguments + "</request>";
    }

    /**
     * Takes alternating value and type code: ("7", "1") gives one param with value 7 and type 1.
     * An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String params(String... valueTypePairs) {
        StringBuilder params = new StringBuilder("<params>");
        for (int i = 0; i < valueTypePairs.length; i += 2) {
            params.append("<param><value><![CDATA[").append(valueTypePairs[i]).append("]]></value><type>")
                  .append(valueTypePairs[i + 1]).append("</type></param>");
        }
        return params.append("</params>").toString();
    }

    private String queryShop(String sql) {
        // Opens its own handle to see what the server wrote, and closes it in the finally block.
        SQLiteDatabase shop = app.openOrCreateDatabase("shop.db", Context.MODE_PRIVATE, null);
        try (Cursor cursor = shop.rawQuery(sql, null)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Joins a row's columns with | and ends the row with a newline, writing SQL
                    // NULL as null; the inserted row gives 7|ink|2.25|blob|xy|null.
                    rows.append(cursor.isNull(i) ? "null" : cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "|" : "\n");
                }
            }
            return rows.toString();
        } finally {
            shop.close();
        }
    }

    @Test
    public void handshakeAnswersTheRightVersionOnly() throws IOException {
        assertTrue(SqlScoutClient.send(socketName, SqlScoutClient.VERSION, request(7, "")).contains("<response>"));
        // With a wrong version the stream ends before any answer int, so the client's readInt
        // throws EOFException.
        assertThrows(EOFException.class, () -> SqlScoutClient.send(socketName, SqlScoutClient.VERSION + 1, request(7, "")));
    }

    @Test
    public void listsTheAppsDatabases() throws IOException {
        String reply = reply(request(7, ""));
        assertTrue(reply, reply.contains("<database><![CDATA[shop.db]]></database>"));
        assertTrue(reply, reply.contains("<database><![CDATA[other.db]]></database>"));
    }

    @Test
    public void checksADatabase() throws IOException {
        assertEquals("<response><ack/></response>", reply(request(1, SHOP)));
        // A database the app does not have gives an empty response, not an error.
        assertEquals("<response/>", reply(request(1, "<database><![CDATA[missing.db]]></database>")));
    }

    @Test
    public void listsTables() throws IOException {
        String reply = reply(request(2, SHOP));
        // The tables come back in the order items, tags, and tags is the last entry before
        // </tables>.
        assertTrue(reply, reply.contains("<table><![CDATA[items]]></table><table><![CDATA[tags]]></table></tables>"));
    }

    @Test
    public void describesATable() throws IOException {
        // One column element per column, in declaration order, with notNull and primaryKey given
        // as 0 or 1.
        assertEquals("<response><columns>"
                     + "<column><name><![CDATA[id]]></name><type><![CDATA[INTEGER]]></type><notNull>0</notNull><primaryKey>1</primaryKey></column>"
                     + "<column><name><![CDATA[name]]></name><type><![CDATA[TEXT]]></type><notNull>1</notNull><primaryKey>0</primaryKey></column>"
                     + "<column><name><![CDATA[price]]></name><type><![CDATA[REAL]]></type><notNull>0</notNull><primaryKey>0</primaryKey></column>"
                     + "<column><name><![CDATA[photo]]></name><type><![CDATA[BLOB]]></type><notNull>0</notNull><primaryKey>0</primaryKey></column>"
                     + "<column><name><![CDATA[note]]></name><type><![CDATA[TEXT]]></type><notNull>0</notNull><primaryKey>0</primaryKey></column>"
                     + "</columns></response>",
                     reply(request(3, SHOP + "<table><![CDATA[items]]></table>")));
    }

    @Test
    public void runsAQuery() throws IOException {
        // Each value carries a type code: 1 integer, 2 real, 3 text, 4 blob, 0 null. The blob
        // comes back as its bytes read as text, and the null as an empty value.
        assertEquals("<response><result><metadata>"
                     + "<column><![CDATA[id]]></column><column><![CDATA[name]]></column><column><![CDATA[price]]></column>"
                     + "<column><![CDATA[photo]]></column><column><![CDATA[note]]></column>"
                     + "</metadata><records><record>"
                     + "<column><value><![CDATA[1]]></value><type>1</type></column>"
                     + "<column><value><![CDATA[pen]]></value><type>3</type></column>"
                     + "<column><value><![CDATA[1.5]]></value><type>2</type></column>"
                     + "<column><value><![CDATA[ab]]></value><type>4</type></column>"
                     + "<column><value/><type>0</type></column>"
                     + "</record></records></result></response>",
                     reply(request(4, SHOP + "<query><![CDATA[SELECT * FROM items]]></query>")));
    }

    @Test
    public void insertsWithBoundValues() throws IOException {
        String insert = "<insert><![CDATA[INSERT INTO items(id, name, price, photo, note) VALUES(?, ?, ?, ?, ?)]]></insert>";
        // The type codes bind 7 as integer, ink as text, 2.25 as real, xy as blob and the empty
        // value as null. The reply's rowId is the new row's id, 7.
        assertEquals("<response><rowId>7</rowId></response>",
                     reply(request(5, SHOP + insert + params("7", "1", "ink", "3", "2.25", "2", "xy", "4", "", "0"))));
        // typeof shows that xy was stored as a blob, not as text.
        assertEquals("7|ink|2.25|blob|xy|null\n",
                     queryShop("SELECT id, name, price, typeof(photo), CAST(photo AS TEXT), note FROM items WHERE id = 7"));
    }

    @Test
    public void updatesWithBoundValues() throws IOException {
        String update = "<update><![CDATA[UPDATE items SET price = ? WHERE name = ?]]></update>";
        // Binds 4.5 as real and pen as text; the reply's rowId is 1 for the single pen row.
        assertEquals("<response><rowId>1</rowId></response>", reply(request(6, SHOP + update + params("4.5", "2", "pen", "3"))));
        assertEquals("4.5\n", queryShop("SELECT price FROM items WHERE id = 1"));
    }

    @Test
    public void answersEmptyOrErrorOnBadRequests() throws IOException {
        // Empty SQL and the unknown command number 9 both give an empty response, not an error.
        assertEquals("<response/>", reply(request(4, SHOP + "<query><![CDATA[]]></query>")));
        assertEquals("<response/>", reply(request(9, SHOP)));
        String badSql = reply(request(4, SHOP + "<query><![CDATA[SELECT * FROM nowhere]]></query>"));
        // An SQL failure comes back as the SQLite message inside an error element.
        assertTrue(badSql, badSql.startsWith("<response><error><![CDATA[no such table: nowhere"));
        // Truncated XML still gets a well-formed error reply with a non-empty message.
        String malformed = reply("<request><command>");
        assertTrue(malformed, malformed.matches("<response><error><!\\[CDATA\\[.+]]></error></response>"));
    }
}
