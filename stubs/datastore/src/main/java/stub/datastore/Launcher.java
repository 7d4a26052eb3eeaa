/*
 * Not a replacement: starts the host's datastore, a real Elasticsearch 5.6.16 node, embedded in
 * this JVM (single node on 127.0.0.1, with the transport, mustache, reindex and painless modules).
 * Run: java -Dport=9200 -Dhome=target/datastore -cp ... stub.datastore.Launcher
 * Settings (system properties): home (default target/datastore), port (HTTP, default 9200),
 * transport.port (default port + 100), cluster (default datastore).
 * Snapshots go to fs repositories under <home>/repo (path.repo).
 */
package stub.datastore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.script.mustache.MustachePlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class Launcher extends Node {

    private final Path home;
    private final boolean temporary;

    private Launcher(Settings settings, Path home, boolean temporary) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Arrays.asList(Netty4Plugin.class, MustachePlugin.class, ReindexPlugin.class, PainlessPlugin.class));
        this.home = home;
        this.temporary = temporary;
    }

    /** Starts a node with its home under the given folder; port 0 takes free ports. */
    public static Launcher start(Path home, int port, int transportPort, String cluster) throws Exception {
        return start(home, port, transportPort, cluster, false);
    }

    /** Starts a node on free ports in a new temporary home, which {@link #close()} deletes. */
    public static Launcher startTemp() throws Exception {
        return start(Files.createTempDirectory("datastore"), 0, 0, "datastore-test", true);
    }

    private static Launcher start(Path home, int port, int transportPort, String cluster, boolean temporary)
            throws Exception {
        home = home.toAbsolutePath();
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.repo", home.resolve("repo").toString())
                .put("cluster.name", cluster)
                .put("node.name", cluster + "-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port == 0 ? "0" : String.valueOf(port))
                .put("transport.tcp.port", transportPort == 0 ? "0" : String.valueOf(transportPort))
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                // one page runs many stored search templates, each compiled once; the default of 15 a minute refuses the rest
                .put("script.max_compilations_per_minute", 10000)
                .build();
        Launcher node = new Launcher(settings, home, temporary);
        node.start();
        return node;
    }

    /** The HTTP port the node listens on. */
    public int httpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    /** Stops the node; a temporary home is deleted. */
    @Override
    public synchronized void close() {
        try {
            super.close();
            if (temporary) {
                try (var files = Files.walk(home)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("log4j.configurationFile") == null) {
            System.setProperty("log4j.configurationFile", "stub/datastore/log4j2.properties");
        }
        int port = Integer.getInteger("port", 9200);
        Launcher node = start(Paths.get(System.getProperty("home", "target/datastore")), port,
                Integer.getInteger("transport.port", port + 100), System.getProperty("cluster", "datastore"));
        Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        System.out.println("datastore listening on http://127.0.0.1:" + node.httpPort());
        new CountDownLatch(1).await();
    }
}
