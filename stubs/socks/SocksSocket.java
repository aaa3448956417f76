package socks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the SOCKS library's socket (package socks): a plain JDK socket that connects
 * through the default proxy set with Proxy.setDefaultProxy (the JDK's own SOCKS client).
 */
public class SocksSocket extends Socket {

    public SocksSocket(String host, int port) throws IOException {
        super(Proxy.getDefaultProxy());
        connect(new InetSocketAddress(host, port));
    }
}
