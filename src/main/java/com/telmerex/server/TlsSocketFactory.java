package com.telmerex.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class is used to return a {@link SSLSocketFactory} whose sockets use a
 * fixed set of protocols and selected cipher suites.
 */
public final class TlsSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext = SSLContext.getInstance("TLS");
    private String[] enabledCipherSuites;
    private String[] enabledProtocols;

    /**
     * Initializes the standard context by calling {@link SSLContext#init} and adds protocols and cipher suites that should be supported. The cipher suites are chosen by {@link TlsSocketFactory#selectCipherSuites} by checking the array with preferred suites against the supported cipher suites of the factory.
     */
    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        sslContext.init(null, null, null);

        enabledProtocols = new String[]{"TLSv1.2",
                "TLSv1.1",
                "TLSv1"};

        enabledCipherSuites = selectCipherSuites();
    }

    /**
     * Chooses the preferred cipher suites that are supported by the factory
     * and appends TLS_EMPTY_RENEGOTIATION_INFO_SCSV. If the supported cipher
     * suites could not be retrieved, a fixed fallback list is returned.
     *
     * @return chosen cipher suites over all the available cipher suites
     */
    private String[] selectCipherSuites() {
        String[] supportedCipherSuites = null;
        String[] preferredCipherSuites = new String[]{
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA"};
        try {
            supportedCipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();
            Arrays.sort(supportedCipherSuites);
        } catch (Exception ex) {
            // Use this as fallback if cipher suites could not be retrieved from
            // the factory
            return new String[]{
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA256",
                    "TLS_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
            };
        }

        List<String> chosenCipherSuites = new ArrayList<String>();
        for (int i = 0; i < preferredCipherSuites.length; i++) {
            if (Arrays.binarySearch(supportedCipherSuites, preferredCipherSuites[i]) >= 0) {
                chosenCipherSuites.add(preferredCipherSuites[i]);
            }
        }
        chosenCipherSuites.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        return chosenCipherSuites.toArray(new String[0]);
    }

    /**
     * Creates a socket with by adding the enabledProtocols and
     * enabledCipherSuites as enabled suites to it.
     */
    @Override
    public final Socket createSocket(String host, int port)
            throws IOException {
        SSLSocketFactory sf = sslContext.getSocketFactory();
        SSLSocket ss = (SSLSocket) sf.createSocket(host, port);
        ss.setEnabledProtocols(enabledProtocols);
        ss.setEnabledCipherSuites(enabledCipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException {
        SSLSocketFactory sf = sslContext.getSocketFactory();
        SSLSocket ss = (SSLSocket) sf.createSocket(host, port, localHost,
                localPort);
        ss.setEnabledProtocols(enabledProtocols);
        ss.setEnabledCipherSuites(enabledCipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocketFactory sf = sslContext.getSocketFactory();
        SSLSocket ss = (SSLSocket) sf.createSocket(host, port);
        ss.setEnabledProtocols(enabledProtocols);
        ss.setEnabledCipherSuites(enabledCipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        SSLSocketFactory sf = sslContext.getSocketFactory();
        SSLSocket ss = (SSLSocket) sf.createSocket(address, port, localAddress,
                localPort);
        ss.setEnabledProtocols(enabledProtocols);
        ss.setEnabledCipherSuites(enabledCipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        SSLSocketFactory sf = sslContext.getSocketFactory();
        SSLSocket ss = (SSLSocket) sf.createSocket(s, host, port, autoClose);
        ss.setEnabledProtocols(enabledProtocols);
        ss.setEnabledCipherSuites(enabledCipherSuites);
        return ss;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.enabledCipherSuites;
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.enabledCipherSuites;
    }
}
