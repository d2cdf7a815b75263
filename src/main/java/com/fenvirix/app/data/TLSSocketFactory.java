/*
 * Wraps a TLS SSLContext, set up with the platform's default X509 trust manager, and adds TLSv1.2
 * and TLSv1.3 to the enabled protocols of each SSLSocket its delegate factory creates. All setup
 * happens in the constructor. Every createSocket overload passes its arguments straight to the
 * delegate and sends the result through enableTls, while cipher suites pass through unchanged.
 * getTrustManager hands out the same trust manager the context was built with, so a caller that
 * needs both the factory and its trust manager gets a matching pair.
 */
package com.fenvirix.app.data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory over the platform's TLS with its default trust store. It turns on TLS 1.2 and 1.3,
 * where supported, on every socket it makes (older Android leaves TLS 1.2 off).
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");
    private final SSLSocketFactory delegate;
    private X509TrustManager trustManager;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The null KeyStore makes the factory load the platform's default trust store; the cast
        // picks the KeyStore overload of init.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
                break;
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // When no X509 trust manager was found, passing null lets the context fall back to its
        // default trust managers.
        context.init(null, trustManager == null ? null : new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * The trust manager the factory checks servers with, or null when the platform has none.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Starts from the protocols already on and adds only supported ones from the list, so
            // none is removed and setEnabledProtocols is never handed one it rejects; the
            // LinkedHashSet keeps the existing order and drops repeats. Example: enabled TLSv1 and
            // TLSv1.1, supported up to TLSv1.2, gives TLSv1, TLSv1.1, TLSv1.2.
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (PROTOCOLS.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
