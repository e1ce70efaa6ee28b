/*
 * Socket factory that works both as an Apache HttpClient SSLSocketFactory and as a
 * commons-httpclient ProtocolSocketFactory. Every createSocket override delegates to a TLS
 * SSLContext initialised with NoOpTrustManager, so these overrides never consult the truststore
 * passed to the superclass. createEmptyKeyStore supplies a loaded, empty keystore that can be
 * passed to the constructor.
 */
package com.welvevio.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory implements ProtocolSocketFactory {

    /**
     * SSLContext.getInstance can throw NoSuchAlgorithmException, which is why the constructor
     * declares it. This initializer runs after super(truststore) and before the init call.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);

        // Null key managers mean no client certificate is offered; a null SecureRandom lets the
        // context use its default source.
        sslContext.init(null, new TrustManager[] { new NoOpTrustManager() }, null);
    }
    
    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    
    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        // A null local address and port 0 let the system choose the local endpoint.
        return sslContext.getSocketFactory().createSocket(host, port, null, 0);
    }
    
    @Override
    public final Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
            throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }
    
	@Override
	final public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams params) throws IOException {
		// params is not consulted, so no connection settings from it reach the socket.
		return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}
    
    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) 
            throws IOException {
        // Layers TLS over an already-connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
    
    /**
     * Loading with a null stream yields an empty keystore of the default type. Failures only print
     * a stack trace; if getInstance fails, store stays null and the load call throws
     * NullPointerException.
     */
    public static KeyStore createEmptyKeyStore() {
        
        KeyStore store = null;
        try {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        
        try {
            store.load(null, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        
        return store;
    }
}
