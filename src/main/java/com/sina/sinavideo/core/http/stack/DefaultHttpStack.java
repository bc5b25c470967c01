/*
 * Sends HTTP requests through one pooled Apache HttpClient built in the constructor.
 * performRequest turns a Request into a GET, POST, DELETE or PUT with an optional body, and
 * execute sends a bare GET; both end in perform, which applies timeouts, an optional proxy,
 * headers and the shared cookie store. The pool and client live as long as the stack, and release
 * only trims stale connections. HTTPS goes through a nested socket factory that opens TCP first
 * and then layers TLS with a host-name check. Cookies set by any response are sent on every later
 * request until setCookieStore replaces the store.
 */
package com.sina.sinavideo.core.http.stack;

import android.text.TextUtils;

import com.sina.sinavideo.core.config.HttpConfig;
import com.sina.sinavideo.core.exception.PackException;
import com.sina.sinavideo.interfaces.http.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Apache HttpClient 上的Http栈。请求方式 1 GET、2 POST、3 DELETE、4 PUT；POST/PUT 带参数、文件或流作请求体。
 * 请求声明接受 gzip，由调用方按 Content-Encoding 解压。
 */
public class DefaultHttpStack implements HttpStack {

    /**
     * Owns every pooled connection; release trims it, but nothing here ever shuts it down.
     */
    private final PoolingHttpClientConnectionManager connectionManager;

    private final CloseableHttpClient client;

    /**
     * Both timeouts are read once from HttpConfig at construction, so later config changes do not
     * reach an existing stack.
     */
    private final int connectTimeout;

    private final int socketTimeout;

    /**
     * Shared by all requests of this stack, so a cookie set by one response goes out with later
     * requests.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    public DefaultHttpStack() {
        this(HttpConfig.getInstance());
    }

    protected DefaultHttpStack(HttpConfig config) {
        connectTimeout = config.getConnectTimeout();
        socketTimeout = config.getSocketTimeout();
        // The socket factory is chosen by URL scheme: http uses plain sockets and https uses
        // TlsSocketFactory.
        connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory()).build());
        // At most 20 open connections overall and 10 per route, so two busy hosts together can
        // fill the pool; a further request waits for a connection to come free.
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(10);
        // With content compression off, the client neither adds its own Accept-Encoding nor
        // unpacks responses, so perform adds the gzip header itself and the entity arrives still
        // compressed.
        client = HttpClients.custom().setConnectionManager(connectionManager).disableContentCompression().build();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, String proxyHost, int proxyPort, int netType,
            String userAgent) throws IOException, PackException {
        // getTag is used as the full request URL.
        String url = request.getTag();
        HttpRequestBase httpRequest;
        // Method codes map as 2 POST, 3 DELETE and 4 PUT; anything else, including 1 or an unknown
        // 7, becomes GET.
        switch (request.getMethod()) {
        case 2:
            httpRequest = new HttpPost(url);
            break;
        case 3:
            httpRequest = new HttpDelete(url);
            break;
        case 4:
            httpRequest = new HttpPut(url);
            break;
        default:
            httpRequest = new HttpGet(url);
            break;
        }
        // createEntity runs only for POST and PUT, the entity-enclosing kinds; GET and DELETE
        // never build a body, even when the Request holds a file or params.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(createEntity(request));
        }
        // The built request is handed to the Request before execution starts, so it is already set
        // while the blocking call below runs.
        request.setConnection(httpRequest);
        return perform(httpRequest, proxyHost, proxyPort, userAgent);
    }

    @Override
    public HttpResponse execute(String proxyHost, int proxyPort, int netType, String userAgent, String url)
            throws IOException {
        // Plain GET by URL, with no body and no Request object, so nothing is passed to
        // setConnection.
        return perform(new HttpGet(url), proxyHost, proxyPort, userAgent);
    }

    /**
     * Picks one body in a fixed order: a file over a stream, and a stream over form params. With
     * none of them it returns null, and the POST or PUT goes out without a body.
     */
    private HttpEntity createEntity(Request<?> request) throws PackException {
        // Parsed before any branch, so it is read for every POST and PUT even though the
        // form-params entity below does not use it.
        ContentType contentType = ContentType.parse(request.getContentType());
        if (request.getFile() != null) {
            return new FileEntity(request.getFile(), contentType);
        }
        if (request.getInputStream() != null) {
            return new InputStreamEntity(request.getInputStream(), contentType);
        }
        if (request.getParams() == null) {
            return null;
        }
        try {
            // Params are URL-encoded in the request's encoding, or in UTF-8 when that is null; for
            // example a=1 and b="x y" become a=1&b=x+y.
            return new UrlEncodedFormEntity(request.getParams(),
                    request.getEncoding() != null ? request.getEncoding() : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name surfaces as PackException rather than IOException.
            throw new PackException(e);
        }
    }

    private HttpResponse perform(HttpRequestBase httpRequest, String proxyHost, int proxyPort, String userAgent)
            throws IOException {
        // A fresh RequestConfig per call, so the proxy chosen below applies to this request only.
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout);
        // A proxy is used only with a non-empty host and a positive port; a null host, or any host
        // with port 0, connects directly.
        if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
            config.setProxy(new HttpHost(proxyHost, proxyPort));
        }
        httpRequest.setConfig(config.build());
        // Compression handling is off on the client, so this header is the only request for gzip,
        // and the caller must decode a gzip body.
        httpRequest.addHeader("Accept-Encoding", "gzip");
        // With a null user agent, the header is left to the client.
        if (userAgent != null) {
            httpRequest.addHeader("User-Agent", userAgent);
        }
        // Each call gets its own context but reads the cookie store field at call time, so a store
        // swapped in by setCookieStore affects only later requests.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        return client.execute(httpRequest, context);
    }

    @Override
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    @Override
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void release() {
        // Only trims the pool: expired connections and connections idle for more than 30 seconds
        // are closed, and the client stays usable.
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
    }

    /**
     * TLS over the platform's default SSLSocketFactory, with the host name checked against the
     * certificate (HttpClient's own SSLConnectionSocketFactory clashes with the platform's legacy
     * org.apache.http.conn.ssl classes).
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; connectSocket performs the TCP connect.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The TCP connect goes to the plain factory with the connect timeout and local
            // address, and TLS is layered over the connected socket afterwards.
            Socket plain = PlainConnectionSocketFactory.getSocketFactory().connectSocket(connectTimeout, socket, host,
                    remoteAddress, localAddress, context);
            // The host name from the URL is passed instead of the resolved address, so the
            // certificate is checked against that name.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target,
                    port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // With endpoint identification set to HTTPS, the handshake fails unless the
            // certificate matches target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // The handshake runs here, so a TLS or name-mismatch error is thrown while connecting
            // rather than on the first read or write.
            ssl.startHandshake();
            return ssl;
        }
    }
}
