// Stand-in for the desktop client, which is not to be had: sends one request to a server
// started by SqlScoutServer.create and returns its reply.
package com.welsalio.sql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public final class SqlScoutClient {
    public static final long VERSION = 215861493890L;
    private static final int SERVER_ANSWER = 6;

    private SqlScoutClient() {
    }

    /** Writes the version and one request to the socket of that name; reads the reply to its end. */
    public static String send(String socketName, long version, String request) throws IOException {
        try (SocketChannel channel = SocketChannel.open(
                UnixDomainSocketAddress.of(ShadowLocalSocketImpl.socketFile(socketName)))) {
            DataOutputStream out = new DataOutputStream(Channels.newOutputStream(channel));
            DataInputStream in = new DataInputStream(Channels.newInputStream(channel));
            out.writeLong(version);
            int answer = in.readInt();
            if (answer != SERVER_ANSWER) {
                throw new IOException("Unexpected answer to the version: " + answer);
            }
            out.writeUTF(request);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Usage: SqlScoutClient SOCKET_NAME REQUEST_XML */
    public static void main(String[] args) throws IOException {
        System.out.println(send(args[0], VERSION, args[1]));
    }
}
