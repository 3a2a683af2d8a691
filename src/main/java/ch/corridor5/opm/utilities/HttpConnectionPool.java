/*
 * A lazily created singleton that hands out one shared Apache HttpClient, backed by a
 * ThreadSafeClientConnManager. The client uses HTTP/1.1 and UTF-8, allows up to 100 connections,
 * and has http and https schemes. getInstance also closes idle connections, at most once per
 * FLUSH_INTERVAL, and the pool itself acts as the client's keep-alive strategy. shutdown()
 * detaches the current client and shuts its connection manager down on a separate thread; the next
 * getHttpClient call builds a new client. isOnline caches its network check for CHECK_INTERVAL.
 */
package ch.corridor5.opm.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import ch.corridor5.opm.OutdoorAtlasApp;

import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * A thread safe Http connection pool.<br>
 * This is a singleton class.
 */
public class HttpConnectionPool implements ConnectionKeepAliveStrategy {

    /**
     * Null until the first getHttpClient call and again after shutdown; reads and writes hold the
     * lock on httpParams.
     */
    private HttpClient httpClient = null;
    private HttpParams httpParams = null;
    private SchemeRegistry schemaRegistry = null;

    /**
     * lastFlush and lastOnlineCheck start at 0, so the first getInstance call flushes and the
     * first isOnline call really checks the network.
     */
    private long lastFlush = 0;
    private long lastOnlineCheck = 0;
    /**
     * Returned unchanged by isOnline between checks.
     */
    private boolean lastCheckResult = true;
    
    /** Flush idle connections every 5 seconds. */
    public static final long FLUSH_INTERVAL = 5000;
    
    /** Check connection every 10 seconds. Also used as default keep alive duration. */
    public static final long CHECK_INTERVAL = 10000;
    
    /**
     * Replaced by each init; after shutdown it still points to the old manager until the next
     * client is built.
     */
    private ClientConnectionManager conMgr = null;
    
    /**
     * Constructing an instance is enough to start the shutdown, because the constructor starts the
     * thread itself; the caller never blocks on the connection manager.
     */
    public class ShutdownHttpClient implements Runnable {

        private  HttpClient closeHttpClient = null;

        public ShutdownHttpClient(HttpClient httpClient) {
            this.closeHttpClient = httpClient;
            new Thread(this, "ShutdownHttpClient Thread").start();   
        }
        
        public void run() {
            closeHttpClient.getConnectionManager().shutdown();
            closeHttpClient = null;
        }
    }
    
    /**
     * The instance is created on first access to this holder class, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final HttpConnectionPool instance = new HttpConnectionPool();
    }
    
    private HttpConnectionPool() {
        this.httpParams = new BasicHttpParams();
        // Set the protocol version
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Set the content character set
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        // Do not use Expect-Continue handshake.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // Set the maximum number of connections
        ConnManagerParams.setMaxTotalConnections(httpParams, 100);
        // Maximum time, 30 seconds, to wait for a free connection from the pool.
        ConnManagerParams.setTimeout(httpParams, 30*1000);

        // Set the maximum number of connections per route
        ConnPerRouteBean connectionPerRouteBean = new ConnPerRouteBean(100);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connectionPerRouteBean);

        // Set the timeout in milliseconds until a connection is established. The default value is zero,
        // that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(httpParams, 0);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for
        // waiting for data.
        HttpConnectionParams.setSoTimeout(httpParams, 50000);

        this.schemaRegistry = new SchemeRegistry();
        // Each scheme maps to a socket factory and a default port: 80 for http here, 443 for https
        // below.
        this.schemaRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Use the standard hostname verifier for https connections.
        final SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        this.schemaRegistry.register(new Scheme("https", sslFactory, 443));
    }

    public static HttpConnectionPool getInstance() {
        // Example: with lastFlush at 0, the first call flushes; any call within the next 5000 ms
        // skips the flush. Flush errors are ignored.
        if (System.currentTimeMillis() - SingletonHolder.instance.lastFlush > HttpConnectionPool.FLUSH_INTERVAL) {
            SingletonHolder.instance.lastFlush = System.currentTimeMillis();
            try {
                SingletonHolder.instance.flush();
            } catch (Exception e) {
            }
        }
        return SingletonHolder.instance;
    }

    private HttpClient init() {
        Log.d(this, "init()");
        // Each init creates a new connection manager, so flush afterwards acts only on the newest
        // one.
        conMgr = new ThreadSafeClientConnManager(this.httpParams, this.schemaRegistry);
        HttpClient client = new DefaultHttpClient(conMgr, this.httpParams);
        ((DefaultHttpClient)client).setReuseStrategy(new DefaultConnectionReuseStrategy());
        ((DefaultHttpClient)client).setKeepAliveStrategy(this);
        // On API level 14 and above, the proxy comes from the system properties; a missing or
        // unparsable port leaves port 0.
        if (Build.VERSION.SDK_INT >= 14) {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            if ((proxyHost != null) && (proxyHost.length() > 0)) {
                int proxyPortNr = 0;
                try {
                    proxyPortNr = Integer.parseInt(proxyPort);
                } catch (Exception e) {
                }
                HttpHost proxy= new HttpHost(proxyHost, proxyPortNr);
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                Log.i(this, "Set proxy to " + proxyHost + ":" + proxyPort);
            }
        }
        return client;
    }

    public void flush() {
        if (conMgr != null) {
            Log.d(this, "flush()");
            // Closes pooled connections that have been idle for longer than one second.
            conMgr.closeIdleConnections(1000, TimeUnit.MILLISECONDS);
        }
    }

    public HttpClient getHttpClient() {
        // httpParams is assigned only in the constructor, so it works as a fixed lock that
        // serializes creating and detaching the client.
        synchronized(this.httpParams) {
            if (this.httpClient == null) {
                this.httpClient = init();
            }
            return this.httpClient;
        }
    }

    @Override
    public long getKeepAliveDuration(HttpResponse httpResponse, HttpContext httpContext) {
        // Honor 'keep-alive' header
        HeaderElementIterator it = new BasicHeaderElementIterator(
                httpResponse.headerIterator(HTTP.CONN_KEEP_ALIVE));
        while (it.hasNext()) {
            HeaderElement he = it.nextElement();
            String param = he.getName();
            String value = he.getValue();
            // A Keep-Alive header of "timeout=5" gives 5000 ms; with no parsable timeout,
            // connections are kept for CHECK_INTERVAL, 10000 ms.
            if (value != null && param.equalsIgnoreCase("timeout")) {
                try {
                    return Long.parseLong(value) * 1000;
                } catch(NumberFormatException ignore) {
                }
            }
        }
        return CHECK_INTERVAL;
    }
    

    public void shutdown() {
        synchronized(this.httpParams) {
            if (this.httpClient != null) {
                Log.d(this, "shutdown()");
                HttpClient oldClient = this.httpClient;
                // Cleared under the lock before the old client is closed, so concurrent callers
                // get a new client instead of the one shutting down.
                this.httpClient = null;
                new ShutdownHttpClient(oldClient);
            }
        }
    }
    
    public boolean isOnline() {
        synchronized (this) {
            if (System.currentTimeMillis() - lastOnlineCheck > CHECK_INTERVAL) {
                // The result stays false unless at least one network is available and connected or
                // connecting.
                lastCheckResult = false;
                lastOnlineCheck = System.currentTimeMillis();
                ConnectivityManager connManager = (ConnectivityManager)OutdoorAtlasApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
                for (NetworkInfo networkInfo : netInfo) {
                    if (networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
                        lastCheckResult = true;
                        break;
                    }
                }
                Log.d(this, "isOnline() result=" + lastCheckResult);
            }
        }
        // Read outside the lock, so callers between checks get the cached result without touching
        // the connectivity service.
        return lastCheckResult;
    }
}
