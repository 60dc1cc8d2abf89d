/*
 * Runs a request/response service over a local socket that answers XML commands by reading and
 * changing the app's SQLite databases. The request text is parsed into a DOM. The root and first
 * child are checked against names from stringTable, and an integer command code is read.
 * dispatchCommand then routes to one handler per code; each builds a fresh response document,
 * opens the database read-write, closes its cursor or statement and the database in finally
 * blocks, and serializes the result with a Transformer. Every label, query and format string comes
 * from stringTable, which the static initializer fills at class load, before any method can use
 * it.
 */
package com.welsalio.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.LocalServerSocket;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A server component which receives XML commands over a local socket and delivers appropriate responses.
 */
@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "MagicNumber"})
public class SqlScoutServer {
    // Defaults to 0 and is never assigned in this class, so create only touches
    // ServerState.counter after code elsewhere sets it.
    public static int initCount;

    // Builds a server for one database name. The new instance is not returned; it stays reachable
    // only through whatever startListening hands it to.
    public static void create(@NonNull final Context context,
                              @NonNull final String databaseName) {
        new SqlScoutServer(context, databaseName);
        // The shared counter only advances while initCount is set
        if (initCount != 0) {
            ServerState.counter++;
        }
    }

    // Order matters: the socket is created before listening starts. If creation throws,
    // serverSocket stays null and startListening is still called.
    @SuppressWarnings("HardcodedFileSeparator")
    private SqlScoutServer(@NonNull final Context context, @NonNull final String databaseName) {
        this.context = context;
        // The socket name is the stringTable[12] prefix followed by the database name, so each
        // database gets its own socket name.
        final String socketName = stringTable[12] + databaseName;

        try {
            serverSocket = new LocalServerSocket(socketName);

            // The info message is built with String.format only when logging is enabled for the
            // stringTable[16] tag.
            if (android.util.Log.isLoggable(stringTable[16], android.util.Log.INFO)) {
                android.util.Log.i(stringTable[13],
                                   String.format(stringTable[15], socketName));
            }
        } catch (final IOException e) {
            // A socket failure is logged with the database name and swallowed, so construction
            // never throws an IOException.
            android.util.Log.e(stringTable[14],
                               String.format(stringTable[17], databaseName), e);
        }

        startListening();
    }

    // Passes this server to an AcceptLoop and starts it. Any Throwable from that is logged at info
    // level instead of propagated, so create still returns normally.
    private void startListening() {
        try {
            new AcceptLoop(this).start();
        } catch (Throwable t) {
            android.util.Log.i(stringTable[11], stringTable[10], t);
        }
    }

    // Turns one request string into one response string and never throws. Parse errors, a
    // non-numeric code, a missing child node (NullPointerException) and database errors are all
    // caught and become an error document.
    @NonNull
    private String handleRequest(@NonNull final String request) {
        StringReader stringReader = new StringReader(request);
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The request must be a complete XML document. Only its root element is inspected from
            // here on.
            Element element = builder.parse(new InputSource(stringReader)).getDocumentElement();

            if (stringTable[5].equals(element.getNodeName())) {
                // DOM child lists include whitespace text nodes. If there is any whitespace
                // between elements, item(0) is a text node, the name check fails, and the default
                // response comes back.
                Node command = element.getChildNodes().item(0);

                if (stringTable[6].equals(command.getNodeName())) {
                    // The command text must be a plain integer. For example "4" selects the query
                    // handler, while "x" throws NumberFormatException and produces an error
                    // response.
                    int commandValue = Integer.parseInt(command.getTextContent());

                    return dispatchCommand(commandValue, element);
                }
            }

            return getDefaultResponse();
        } catch (final Throwable t) {
            // Building the error document can fail too, for example on a null message. This nested
            // catch guarantees a string is still returned.
            try {
                return buildErrorResponse(t.getMessage());
            } catch (final Throwable errorResponseFailure) {
                // Last-resort reply when no XML can be produced at all.
                return stringTable[7];
            }
        } finally {
            // The reader owns no external resource. Closing it in finally just releases it on
            // every path, including early returns.
            closeAll(stringReader);
        }
    }

    // Child positions are fixed: item(1) is the database argument, item(2) the command's
    // parameter, and item(3) the optional bindings. Any request that does not match a case falls
    // through to the default response.
    @NonNull
    private String dispatchCommand(final int type, @NonNull final Element element) throws
                                                                                   TransformerException,
                                                                                   ParserConfigurationException {
        NodeList commandElements = element.getChildNodes();
        // Null when item(1) is missing, has the wrong name, or holds no CDATA. This decides
        // between the database-scoped commands and the database listing.
        @SuppressWarnings("AssignmentToNull") final String database = readArgumentText(commandElements);

        if (database != null) {
            switch (type) {
                case REQUEST_TYPE_CHECK_DATABASE:
                    // Exact, case-sensitive match against the app's database names. An
                    // acknowledgement is returned only on a match; otherwise the break leads to
                    // the default response.
                    String[] databases = context.databaseList();

                    for (String currentDatabase : databases) {
                        if (currentDatabase.equals(database)) {
                            return buildAckResponse();
                        }
                    }
                    break;

                case REQUEST_TYPE_GET_TABLE_NAME_LIST:
                    return buildNameListResponse(database);

                case REQUEST_TYPE_GET_TABLE_INFO: {
                    // If the request has fewer than three children, item(2) is null and
                    // getNodeName throws, which handleRequest turns into an error response.
                    Node param = commandElements.item(2);

                    if (stringTable[0].equals(param.getNodeName())) {
                        final String tableName = readCdataText(param);

                        if (tableName != null) {
                            return getTableInfoResponse(database, tableName);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_EXECUTE_QUERY: {
                    Node param = commandElements.item(2);

                    if (stringTable[1].equals(param.getNodeName())) {
                        final String query = readCdataText(param);

                        // An empty query is treated like a missing one and gets the default
                        // response, not an error.
                        if (query != null && !query.isEmpty()) {
                            return executeQueryResponse(database, query);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_EXECUTE_INSERT: {
                    Node param = commandElements.item(2);

                    if (stringTable[3].equals(param.getNodeName())) {
                        final String queryString = readCdataText(param);

                        if (queryString != null && !queryString.isEmpty()) {
                            @SuppressWarnings("TooBroadScope")
                            Node statement = null;

                            // Bindings are optional. With exactly three children the statement is
                            // compiled with no bound values.
                            if (commandElements.getLength() >= 4) {
                                statement = commandElements.item(3);
                            }
                            return executeInsertRequest(database, queryString, statement);
                        }
                    }
                    break;
                }
                case REQUEST_TYPE_EXECUTE_UPDATE: {
                    Node param = commandElements.item(2);

                    if (stringTable[2].equals(param.getNodeName())) {
                        final String queryString = readCdataText(param);

                        if (queryString != null && !queryString.isEmpty()) {
                            @SuppressWarnings("TooBroadScope")
                            Node statement = null;

                            if (commandElements.getLength() >= 4) {
                                statement = commandElements.item(3);
                            }
                            return executeUpdateRequest(database, queryString, statement);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (type == REQUEST_TYPE_LIST_DATABASES) {
            return listDatabases();
        }

        return getDefaultResponse();
    }

    // Returns the CDATA text of the second child, but only when that child carries the
    // stringTable[9] name. Any other shape yields null.
    @Nullable
    private String readArgumentText(@NonNull final NodeList commandElements) {
        Node db = commandElements.item(1);

        if (db != null) {
            if (stringTable[9].equals(db.getNodeName())) {
                final String database = readCdataText(db);

                if (database != null) {
                    return database;
                }
            }
        }
        return null;
    }

    // Only a CDATA section as the very first child counts. Plain text content, or a CDATA section
    // that follows whitespace, returns null.
    @Nullable
    private String readCdataText(@NonNull final Node param) {
        Node firstChild = param.getFirstChild();

        if (firstChild instanceof CDATASection) {
            return firstChild.getTextContent();
        }

        return null;
    }

    // Acknowledgement is an empty marker element under a fresh response root.
    @NonNull
    private String buildAckResponse() throws ParserConfigurationException, TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();

        root.appendChild(doc.createElement(stringTable[40]));
        return documentToString(doc);
    }

    // Lists names from the query in stringTable[28], bound with the single argument
    // stringTable[30]. Each row's first column becomes one CDATA element under the stringTable[27]
    // container.
    @NonNull
    private String buildNameListResponse(@NonNull final String databaseName) throws ParserConfigurationException,
                                                                                    TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();
        Element tables = doc.createElement(stringTable[27]);

        root.appendChild(tables);

        SQLiteDatabase database = openDatabase(databaseName);

        try {
            // The cursor is closed in the inner finally, before the database in the outer one, so
            // neither leaks if iteration throws.
            Cursor cursor = database.rawQuery(
                    stringTable[28], new String[]{stringTable[30]});

            try {
                while (cursor.moveToNext()) {
                    String tableName = cursor.getString(0);

                    Element name = doc.createElement(stringTable[29]);

                    tables.appendChild(name);
                    name.appendChild(doc.createCDATASection(tableName));
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }

        return documentToString(doc);
    }

    // Wraps appendTableInfo in its own response document. Keeping them separate lets
    // appendTableInfo add to any root element.
    @NonNull
    private String getTableInfoResponse(@NonNull final String databaseName, @NonNull final String tableName) throws
                                                                                                             ParserConfigurationException,
                                                                                                             TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();

        appendTableInfo(databaseName, tableName, root);

        return documentToString(doc);
    }

    // Runs the stringTable[38] prefix with the table name appended. For each row it writes result
    // columns 1 and 2 as CDATA, and columns 3 and 5 as plain text, all under one column element.
    private void appendTableInfo(@NonNull final String databaseName,
                                 @NonNull final String tableName,
                                 @NonNull final Element root) {
        final Document doc = root.getOwnerDocument();

        Element columns = doc.createElement(stringTable[39]);

        root.appendChild(columns);

        SQLiteDatabase database = openDatabase(databaseName);

        try {
            // The table name is joined onto the SQL text rather than bound, so it reaches SQLite
            // exactly as sent.
            Cursor cursor = database.rawQuery(
                    stringTable[38] + tableName, null);

            try {
                while (cursor.moveToNext()) {
                    Element column = doc.createElement(stringTable[37]);

                    columns.appendChild(column);

                    Element name = doc.createElement(stringTable[36]);

                    column.appendChild(name);
                    name.appendChild(doc.createCDATASection(cursor.getString(1)));

                    Element type = doc.createElement(stringTable[35]);

                    column.appendChild(type);
                    type.appendChild(doc.createCDATASection(cursor.getString(2)));

                    Element notNull = doc.createElement(stringTable[33]);

                    column.appendChild(notNull);
                    // getString may return null here. A null then becomes a text node without
                    // content.
                    notNull.appendChild(doc.createTextNode(cursor.getString(3)));

                    Element primaryKey = doc.createElement(stringTable[34]);

                    column.appendChild(primaryKey);
                    primaryKey.appendChild(doc.createTextNode(cursor.getString(5)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }

    // The response has two parts under one result element: a metadata list of column names taken
    // before iterating, then one record per row. Each row holds a value and its numeric Cursor
    // type for every column.
    @NonNull
    private String executeQueryResponse(@NonNull final String databaseName,
                                        @NonNull final String query) throws ParserConfigurationException,
                                                                            TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();

        Element result = doc.createElement(stringTable[20]);

        root.appendChild(result);

        Element metaData = doc.createElement(stringTable[23]);

        result.appendChild(metaData);

        SQLiteDatabase database = openDatabase(databaseName);

        try {
            // The query runs as given, with no selection arguments. Any SQL error propagates to
            // handleRequest and becomes an error response.
            Cursor cursor = database.rawQuery(query, null);

            String[] columnNames = cursor.getColumnNames();
            // The column count is read once and reused for every row. This keeps each record the
            // same width as the metadata list.
            final int columnCount = cursor.getColumnCount();

            for (int i = 0; i < columnCount; i++) {
                Element column = doc.createElement(stringTable[22]);

                metaData.appendChild(column);

                final String columnName = columnNames[i];

                column.appendChild(doc.createCDATASection(columnName));
            }

            Element records = doc.createElement(stringTable[24]);

            result.appendChild(records);

            try {
                while (cursor.moveToNext()) {
                    Element record = doc.createElement(stringTable[25]);

                    records.appendChild(record);

                    for (int i = 0; i < columnCount; i++) {
                        Element column = doc.createElement(stringTable[19]);

                        record.appendChild(column);

                        Element value = doc.createElement(stringTable[26]);

                        column.appendChild(value);

                        // The stored type code lets the client interpret the value. With the
                        // Android constants, 0 means null, 1 integer, 2 float, 3 string and 4
                        // blob.
                        final int columnType = cursor.getType(i);
                        String columnValue;

                        switch (columnType) {
                            case Cursor.FIELD_TYPE_BLOB:
                                // Blob bytes are decoded as text with the stringTable[18] charset,
                                // the same charset bindParameters uses to encode blobs.
                                columnValue = new String(cursor.getBlob(i), getCharset());
                                break;

                            case Cursor.FIELD_TYPE_NULL:
                                columnValue = "";
                                break;

                            default:
                                columnValue = cursor.getString(i);
                                break;
                        }

                        // getString can return null for other types, so this guard ensures
                        // createCDATASection always gets a non-null string.
                        if (columnValue == null) {
                            columnValue = "";
                        }

                        value.appendChild(doc.createCDATASection(columnValue));

                        Element type = doc.createElement(stringTable[21]);

                        column.appendChild(type);
                        // Written as plain text. For example an INTEGER column produces "1" next
                        // to its value.
                        type.appendChild(doc.createTextNode(String.valueOf(columnType)));
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }

        return documentToString(doc);
    }

    // Compiles the SQL with optional bindings and runs it as an insert. The returned row id goes
    // into the response, and SQLite reports -1 for it when the insert fails.
    @NonNull
    private String executeInsertRequest(@NonNull final String databaseName,
                                        @NonNull final String insertString,
                                        @Nullable final Node statement) throws ParserConfigurationException,
                                                                               TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();

        SQLiteDatabase database = openDatabase(databaseName);

        try {
            SQLiteStatement sqliteStatement = compileWithBindings(database, insertString, statement);

            try {
                final long id = sqliteStatement.executeInsert();

                appendRowId(root, id);
            } finally {
                sqliteStatement.close();
            }
        } finally {
            database.close();
        }

        return documentToString(doc);
    }

    // Same flow as the insert handler, but executeUpdateDelete returns the number of rows
    // affected. That count is written through appendRowId, so it arrives in the element an insert
    // uses for its row id.
    @NonNull
    private String executeUpdateRequest(@NonNull final String databaseName,
                                        @NonNull final String updateString,
                                        @Nullable final Node statement) throws ParserConfigurationException,
                                                                               TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();

        SQLiteDatabase database = openDatabase(databaseName);

        try {
            SQLiteStatement sqliteStatement = compileWithBindings(database, updateString, statement);

            try {
                final long id = sqliteStatement.executeUpdateDelete();

                appendRowId(root, id);
            } finally {
                sqliteStatement.close();
            }
        } finally {
            database.close();
        }

        return documentToString(doc);
    }

    // The caller owns and must close the returned statement. On a binding failure the statement is
    // closed here before the exception is rethrown, so nothing stays open.
    @SuppressWarnings("SqlNoDataSourceInspection")
    private SQLiteStatement compileWithBindings(@NonNull final SQLiteDatabase database,
                                                @NonNull final String sql,
                                                @Nullable final Node statement) {
        SQLiteStatement sqliteStatement = database.compileStatement(sql);

        if (statement != null) {
            try {
                bindParameters(sqliteStatement, statement);
            } catch (RuntimeException e) {
                sqliteStatement.close();
                throw e;
            }
        }
        return sqliteStatement;
    }

    // Each child of the bindings node is one parameter. Its first child holds the value in CDATA
    // and its second holds the Cursor type code as text. Positions are 1-based, so child i binds
    // index i+1.
    private void bindParameters(@NonNull final SQLiteStatement sqliteStatement, @NonNull final Node statement) {
        NodeList params = statement.getChildNodes();

        for (int i = 0, sz = params.getLength(); i < sz; i++) {
            NodeList fields = params.item(i).getChildNodes();
            Node valueNode = fields.item(0);
            final String value = readCdataText(valueNode);

            @SuppressWarnings("TooBroadScope")
            String parsedValue;

            // A missing CDATA value becomes "". That binds as an empty string, but makes INTEGER
            // and FLOAT parsing throw NumberFormatException.
            if (value == null) {
                parsedValue = "";
            } else {
                parsedValue = value;
            }

            Node columnTypeNode = fields.item(1);
            final String columnType = columnTypeNode.getTextContent();

            // A non-numeric type code throws here. Unknown numeric codes fall to the default case
            // and bind as strings.
            final int type = Integer.parseInt(columnType);

            switch (type) {
                case Cursor.FIELD_TYPE_NULL:
                    // Example: a second parameter with type "1" and value "42" calls bindLong(2,
                    // 42), while type "0" binds NULL no matter what the value is.
                    sqliteStatement.bindNull(i + 1);
                    break;

                case Cursor.FIELD_TYPE_INTEGER:
                    sqliteStatement.bindLong(i + 1, Long.parseLong(parsedValue));
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    sqliteStatement.bindDouble(i + 1, Double.parseDouble(parsedValue));
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    sqliteStatement.bindBlob(i + 1, parsedValue.getBytes(getCharset()));
                    break;

                case Cursor.FIELD_TYPE_STRING:
                default:
                    sqliteStatement.bindString(i + 1, parsedValue);
                    break;
            }
        }
    }

    // The charset is looked up by name on each call. Blob reading and blob binding share it, so
    // bytes round-trip in both directions.
    @NonNull
    private Charset getCharset() {
        return Charset.forName(stringTable[18]);
    }

    // Adds the number as a text child of a stringTable[8] element under root, in the document that
    // owns root.
    private void appendRowId(final Element root, final long id) {
        Element rowId = root.getOwnerDocument().createElement(stringTable[8]);

        root.appendChild(rowId);
        rowId.appendChild(root.getOwnerDocument().createTextNode(String.valueOf(id)));
    }

    // Needs no database argument. It emits one CDATA element per name that context.databaseList
    // returns, and an empty container when there are none.
    @NonNull
    private String listDatabases() throws ParserConfigurationException, TransformerException {
        final Element root = createResponseRoot();
        final Document doc = root.getOwnerDocument();
        Element databases = doc.createElement(stringTable[42]);

        root.appendChild(databases);

        String[] databaseList = context.databaseList();

        for (final String database : databaseList) {
            Element name = doc.createElement(stringTable[43]);

            databases.appendChild(name);
            name.appendChild(doc.createCDATASection(database));
        }

        return documentToString(doc);
    }

    // Every response gets a new document. Callers reach it through root.getOwnerDocument instead
    // of a separate return value.
    @NonNull
    private static Element createResponseRoot() throws ParserConfigurationException {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElement(stringTable[4]);

        doc.appendChild(root);
        return root;
    }

    // Resolves the name through the context's database path and opens it read-write with no cursor
    // factory. Each handler opens and closes its own connection, so none is held between requests.
    @NonNull
    private SQLiteDatabase openDatabase(@NonNull final String databaseName) {
        return SQLiteDatabase.openDatabase(
                context.getDatabasePath(databaseName).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    // Uses a different root name (stringTable[32]) from normal responses, so clients can tell
    // errors apart. The exception message goes into a CDATA section.
    @NonNull
    private String buildErrorResponse(@NonNull final String exceptionMessage)
            throws ParserConfigurationException, TransformerException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document doc = builder.newDocument();

        Element root = doc.createElement(stringTable[32]);
        doc.appendChild(root);

        Element error = doc.createElement(stringTable[31]);
        root.appendChild(error);
        error.appendChild(doc.createCDATASection(exceptionMessage));

        return documentToString(doc);
    }

    // Uses the factory's default Transformer, so no indentation or output properties are set, and
    // the whole document is written into one string.
    @NonNull
    private String documentToString(@NonNull final Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        DOMSource input = new DOMSource(doc);

        transformer.transform(input, streamResult);

        return writer.toString();
    }

    // Sent for an unrecognised root, an unknown command, or a command whose arguments do not match
    // what its case expects.
    @NonNull
    private String getDefaultResponse() {
        return stringTable[41];
    }

    // Null entries are skipped. An IOException from one close is ignored so the remaining
    // closeables are still closed.
    private static void closeAll(@NonNull final Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final IOException e) {
                    // ignored
                }
            }
        }
    }

    // Package-level accessors that let other classes in this package read and replace the private
    // socket field. The setter returns the value it stores.
    static LocalServerSocket getServerSocket(SqlScoutServer server) {
        return server.serverSocket;
    }

    static LocalServerSocket setServerSocket(SqlScoutServer server, LocalServerSocket serverSocket) {
        server.serverSocket = serverSocket;
        return serverSocket;
    }

    // Package-level entry point to the private handleRequest, so code outside this class can get a
    // response string for a request.
    static String processRequest(SqlScoutServer server, String request) {
        return server.handleRequest(request);
    }

    // Package-level wrapper over closeAll for callers that already hold an array.
    static void closeQuietly(Closeable[] closeables) {
        closeAll(closeables);
    }

    // Wire values of the integer carried by the command element. dispatchCommand switches on them.
    private static final int REQUEST_TYPE_CHECK_DATABASE = 1;
    private static final int REQUEST_TYPE_GET_TABLE_NAME_LIST = 2;
    private static final int REQUEST_TYPE_GET_TABLE_INFO = 3;
    private static final int REQUEST_TYPE_EXECUTE_QUERY = 4;
    private static final int REQUEST_TYPE_EXECUTE_INSERT = 5;
    private static final int REQUEST_TYPE_EXECUTE_UPDATE = 6;
    private static final int REQUEST_TYPE_LIST_DATABASES = 7;

    // Used to list database names and to resolve database file paths.
    private final Context context;
    // Null when socket creation failed. Otherwise it is set in the constructor and can be replaced
    // through setServerSocket.
    private LocalServerSocket serverSocket;

    // Sized to match the 44 literals in the static initializer. Index i holds the result for
    // source entry i.
    private static final String[] stringTable = new String[44];

    static {
        // Encoded literals, each decoded by XOR with a repeating five-value key
        final String[] source = new String[]{
                /* 0 */ "WV\"s>",
                /* 1 */ "RB%m\"",
                /* 2 */ "VG$~/F",
                /* 3 */ "JY3z)W",
                /* 4 */ "QR3o4MD%",
                /* 5 */ "QR1j>PC",
                /* 6 */ "@X-r:MS",
                /* 7 */ "\037E%l+LY3ze\037R2m4Q\030~#tQR3o4MD%!",
                /* 8 */ "QX7V?",
                /* 9 */ "GV4~9BD%",
                /* 10 */ "vY!}7F\0274p{PC!m/\003C(z{O^3k>MR2?/KE%~?",
                /* 11 */ "TR,l:O^/1(R[",
                /* 12 */ "TR,l:O^/1(R[n",
                /* 13 */ "TR,l:O^/1(R[",
                /* 14 */ "TR,l:O^/1(R[",
                /* 15 */ "o^3k>M^.x{LY`s4@V,?(LT+z/\003\0223",
                /* 16 */ "TR,l:O^/1(R[",
                /* 17 */ "vY!}7F\0274p{LG%q{B\027,p8B[`l4@\\%k{EX2?~P",
                /* 18 */ "vc\0062c",
                /* 19 */ "@X,j6M",
                /* 20 */ "QR3j7W",
                /* 21 */ "WN0z",
                /* 22 */ "@X,j6M",
                /* 23 */ "NR4~?BC!",
                /* 24 */ "QR#p)GD",
                /* 25 */ "QR#p)G",
                /* 26 */ "UV,j>",
                /* 27 */ "WV\"s>P",
                /* 28 */ "pr\014Z\030w\027.~6F\027\006M\024n\0273n7JC%@6BD4z)\003`\010Z\011f\0274f+F\027}?d",
                /* 29 */ "WV\"s>",
                /* 30 */ "WV\"s>",
                /* 31 */ "FE2p)",
                /* 32 */ "QR3o4MD%",
                /* 33 */ "MX4Q.O[",
                /* 34 */ "SE)r:QN\013z\"",
                /* 35 */ "WN0z",
                /* 36 */ "MV-z",
                /* 37 */ "@X,j6M",
                /* 38 */ "se\001X\026b\0274~9OR\037v5EX}",
                /* 39 */ "@X,j6MD",
                /* 40 */ "BT+",
                /* 41 */ "\037E%l+LY3zt\035",
                /* 42 */ "GV4~9BD%l",
                /* 43 */ "GV4~9BD%",
        };
        // The key depends only on the position within a string, not on which string it is. Each
        // string restarts at key index 0.
        for (int stringIndex = 0; stringIndex < source.length; stringIndex++) {
            final char[] chars = source[stringIndex].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final char key;
                // Positions cycle through the five keys. For example, positions 0 and 5 both use
                // 35, and position 7 uses 64 because 7 % 5 is 2.
                switch (i % 5) {
                    case 0:
                        key = 35;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 31;
                        break;
                    default:
                        key = 91;
                        break;
                }
                // XOR is its own inverse, so applying the same key at each position yields the
                // stored text, and each char stays 16 bits.
                chars[i] ^= key;
            }
            // Interning makes equal results share one String instance.
            stringTable[stringIndex] = new String(chars).intern();
        }
    }
}
