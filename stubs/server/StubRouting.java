// Stand-in for the network route to the sentence-export, flag and audio servers: sends the app's
// three https hosts to StubServer on 127.0.0.1. Every other URL keeps the JDK's own handler.
package server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

public class StubRouting {

    /**
     * The port lives in a system property, as the factory can be set only once per JVM and may
     * come from another class loader (each Robolectric sandbox has its own).
     */
    private static final String PORT_PROPERTY = "server.StubRouting.port";
    private static final Set<String> HOSTS = Set.of("downloads.tatoeba.org", "tatoeba.org", "audio.tatoeba.org");

    /**
     * Routes the hosts to 127.0.0.1:port. Safe to call again: later calls only change the port.
     */
    public static synchronized void install(int port) throws MalformedURLException {
        if (System.getProperty(PORT_PROPERTY) == null) {
            // Made before the factory is set, so it holds the JDK's https handler.
            URL defaultHttps = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(defaultHttps) : null);
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
    }

    private static class Handler extends URLStreamHandler {
        private final URL defaultHttps;

        Handler(URL defaultHttps) {
            this.defaultHttps = defaultHttps;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (HOSTS.contains(url.getHost())) {
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile())
                        .openConnection(Proxy.NO_PROXY);
            }
            // A URL made in the context of one with the same protocol takes over its handler.
            URL other = new URL(defaultHttps, url.toExternalForm());
            return proxy == null ? other.openConnection() : other.openConnection(proxy);
        }
    }
}
