package socks;

import java.net.InetSocketAddress;

/**
 * Stand-in for the SOCKS library's proxy settings (package socks): no served package on Maven
 * Central has these names, so this keeps the default SOCKS proxy as a JDK java.net.Proxy.
 */
public class Proxy {

    private static java.net.Proxy defaultProxy = java.net.Proxy.NO_PROXY;

    public static void setDefaultProxy(String host, int port) {
        defaultProxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(host, port));
    }

    public static java.net.Proxy getDefaultProxy() {
        return defaultProxy;
    }
}
