/*
 * Serves one accepted local-socket connection on its own thread. It reads a handshake number and
 * answers it, then reads one request string and writes back the server's response. The request
 * goes to SqlScoutServer.processRequest, and the string it returns goes straight back as encoded
 * bytes. The shared static connectionCount, read once per run, decides whether the handshake is
 * checked and whether errors are logged.
 */
package com.welsalio.sql;

import android.net.LocalSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ClientHandler extends Thread {
    private static final String[] strings;

    // Decodes the obfuscated string table by XOR-ing each char with a repeating five-value key.
    static {
        String[] table = new String[6];
        String[] encoded = {"!1;\0377\0040:\036\"\020\177+\006.\0211<J1\021-;\003(\032\177m\031", "\003:$\031&\0306'D4\0053", "1-:\0055T,-\0301\0351/J&T<$\003\"\032+", "!\013\016G\177", "\003:$\031&\0306'D4\0053", "\003:$\031&\0306'D4\0053"};
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 116;
                        break;
                    }
                    case 1: {
                        key = 95;
                        break;
                    }
                    case 2: {
                        key = 72;
                        break;
                    }
                    case 3: {
                        key = 106;
                        break;
                    }
                    default: {
                        key = 71;
                        break;
                    }
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            table[i] = new String(chars).intern();
        }
        strings = table;
    }

    final SqlScoutServer server;
    private final LocalSocket socket;
    /**
     * Shared static counter read by both thread classes. When it is nonzero, construction
     * increments SqlScoutServer.initCount and run skips the handshake check.
     */
    public static int connectionCount;

    ClientHandler(SqlScoutServer server, LocalSocket socket) {
        this.server = server;
        this.socket = socket;
        if (connectionCount != 0) {
            SqlScoutServer.initCount++;
        }
    }

    @Override
    public void run() {
        // Copy taken at the start so that every check in this run sees the same value.
        int n = connectionCount;
        try {
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            DataOutputStream out = new DataOutputStream(this.socket.getOutputStream());
            try {
                // Reads the first eight bytes as a big-endian long. If fewer arrive, EOFException
                // is thrown, which the outer catch handles as an IOException.
                long version = in.readLong();
                if (n == 0) {
                    if (version == 215861493890L) {
                        // A match is answered with the int 6 before the request is read.
                        out.writeInt(6);
                    } else {
                        // A mismatch logs the received value in hex and returns. The finally block
                        // still closes both streams.
                        Log.w(strings[5], String.format(strings[0], Long.toHexString(version)));
                        return;
                    }
                }
                // The request is expected in modified UTF-8 with a two-byte length prefix, the
                // format DataOutputStream.writeUTF produces.
                String request = in.readUTF();
                // The response is written as raw bytes with no length prefix, encoded with the
                // charset named in the table.
                out.write(SqlScoutServer.processRequest(this.server, request).getBytes(strings[3]));
            }
            finally {
                // Closes both streams whether the exchange succeeded, failed or returned early.
                SqlScoutServer.closeQuietly(new Closeable[]{in, out});
            }
        }
        catch (IOException e) {
            // I/O errors are logged at INFO only when that level is enabled and the counter was
            // zero. Otherwise they are dropped.
            if (!Log.isLoggable(strings[1], Log.INFO) || n != 0) return;
            Log.i(strings[4], strings[2], e);
        }
    }
}
