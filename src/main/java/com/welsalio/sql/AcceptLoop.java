/*
 * Runs a background thread that accepts connections on the server's local socket and starts a
 * separate ClientHandler thread for each one. The socket is read from SqlScoutServer on every
 * pass, so clearing it there ends the loop. When the loop stops, through that or through an I/O
 * error, the finally block closes the socket and clears it in the server.
 */
package com.welsalio.sql;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;

class AcceptLoop extends Thread {
    /**
     * Log tags and messages, filled once by the static block below and read only by index.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table by XOR-ing each char with a repeating five-value key.
    static {
        String[] table = new String[6];
        String[] encoded = {"\013z7gv<6=mv&s=v},", "?s2qy$\1771,k9z", "\015d,mjhw=a}8b7l\177hw~aw&x;al!y0", "?s2qy$\1771,k9z", "?s2qy$\1771,k9z", "?s2qy$\1771,k9z"};
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 72;
                        break;
                    }
                    case 1: {
                        key = 22;
                        break;
                    }
                    case 2: {
                        key = 94;
                        break;
                    }
                    case 3: {
                        key = 2;
                        break;
                    }
                    default: {
                        key = 24;
                        break;
                    }
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning lets equal decoded entries share one instance.
            table[i] = new String(chars).intern();
        }
        strings = table;
    }

    /**
     * Owner whose socket is read and cleared through SqlScoutServer's static accessors.
     */
    final SqlScoutServer server;

    AcceptLoop(SqlScoutServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        // Snapshot of the shared counter. Every later check uses this copy, and only a zero value
        // keeps the loop running, enables logging and runs the cleanup.
        int n = ClientHandler.connectionCount;
        try {
            do {
                LocalServerSocket s = SqlScoutServer.getServerSocket(this.server);
                // A null socket while n is zero means the server was stopped, so the loop exits
                // without accepting.
                if (s == null && n == 0) break;
                // Blocks until a client connects. An IOException here leaves the loop and goes to
                // the catch and finally blocks.
                LocalSocket client = s.accept();
                if (Log.isLoggable(strings[5], Log.INFO) && n == 0) {
                    Log.i(strings[4], strings[0]);
                }
                // Each client is served on its own thread, so the loop returns to accept straight
                // away.
                new ClientHandler(this.server, client).start();
            } while (n == 0);
        }
        catch (IOException e) {
            if (!Log.isLoggable(strings[3], Log.INFO) || n != 0) return;
            Log.i(strings[1], strings[2], e);
        }
        finally {
            // Runs on every exit path. Closing the socket and then setting it to null makes later
            // getServerSocket calls return null, which the loop treats as stop. Close errors are
            // ignored so the cleanup cannot throw.
            LocalServerSocket s = SqlScoutServer.getServerSocket(this.server);
            if (n == 0 && s != null) {
                try {
                    SqlScoutServer.getServerSocket(this.server).close();
                    SqlScoutServer.setServerSocket(this.server, null);
                }
                catch (IOException ignored) {}
            }
        }
    }
}
