// Stand-in for Android's native local sockets under Robolectric, which implements none of them:
// a shadow of android.net.LocalSocketImpl that carries an abstract socket name N over a
// Unix-domain socket, the file N in java.io.tmpdir.
package com.welsalio.sql;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private Path file;
    private ServerSocketChannel server;
    private SocketChannel channel;

    /** The socket file that stands for the abstract local socket name. */
    static Path socketFile(String name) {
        return Path.of(System.getProperty("java.io.tmpdir"), name);
    }

    @Implementation
    protected void create(int sockType) {
        // The channel is opened by listen, or handed over by accept.
    }

    /**
     * Only records the path and clears an old file; unlike Android's bind, nothing is bound until
     * listen.
     */
    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        file = socketFile(endpoint.getName());
        Files.deleteIfExists(file);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(file), backlog);
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ShadowLocalSocketImpl shadow = Shadow.extract(accepted);
        shadow.channel = server.accept();
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
            Files.deleteIfExists(file);
        }
    }
}
