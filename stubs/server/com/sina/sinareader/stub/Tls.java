/*
 * Makes the certificate once per JVM by running the JDK's keytool into a temporary PKCS12 store,
 * and returns a server SSLContext for it. As a side effect it replaces the JVM's default client
 * trust with the cacerts entries plus that one certificate. A failure is remembered, so later
 * calls return null without trying again.
 */
package com.sina.sinareader.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in web API (test support): the certificate that ends the app's HTTPS tunnels here. It is
 * made once per JVM with the JDK's keytool; the JVM's default trust is the usual CA list plus
 * this one certificate (javax.net.ssl.trustStore and SSLContext.setDefault), so clients that use
 * the platform defaults accept it.
 */
final class Tls {
    private Tls() {
    }

    private static final String PASS = "standin";
    static final String HOSTS = "dns:login.sina.com.cn,dns:api.weibo.com,dns:api.weibo.cn,dns:*.sina.com.cn,"
            + "dns:*.sina.cn,dns:*.weibo.com,dns:*.weibo.cn,dns:localhost,ip:127.0.0.1";

    private static SSLContext server;
    private static boolean tried;

    /** The server side context, or null when no certificate could be made (CONNECT then gets 502). */
    static synchronized SSLContext serverContext() {
        if (tried) {
            return server;
        }
        tried = true;
        try {
            File dir = Files.createTempDirectory("stub-tls").toFile();
            dir.deleteOnExit(); // registered first, so removed after the files in it
            File ks = new File(dir, "server.p12");
            ks.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=stand-in web API", "-ext", "SAN=" + HOSTS, "-keystore",
                    ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS, "-noprompt")
                    .redirectErrorStream(true).start();
            byte[] output = StubServer.readAll(p.getInputStream());
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                System.err.println("[stub] keytool failed, HTTPS tunnels disabled: " + new String(output, "UTF-8"));
                return null;
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(ks);
            try {
                keys.load(in, PASS.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);

            // the client side: the default CA list plus this certificate
            KeyStore trust = KeyStore.getInstance("PKCS12");
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            try {
                InputStream ca = new FileInputStream(cacerts);
                try {
                    trust.load(ca, "changeit".toCharArray());
                } finally {
                    ca.close();
                }
            } catch (Exception e) {
                trust.load(null, null);
            }
            trust.setCertificateEntry("stand-in-web-api", keys.getCertificate("stub"));
            File tf = new File(dir, "trust.p12");
            tf.deleteOnExit();
            OutputStream out = new FileOutputStream(tf);
            try {
                trust.store(out, "changeit".toCharArray());
            } finally {
                out.close();
            }
            System.setProperty("javax.net.ssl.trustStore", tf.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            server = ctx;
        } catch (Exception e) {
            System.err.println("[stub] HTTPS tunnels disabled: " + e);
        }
        return server;
    }
}
