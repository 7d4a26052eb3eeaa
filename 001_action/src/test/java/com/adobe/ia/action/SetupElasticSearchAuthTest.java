/*
 * Tests an installer action that resets the datastore password using a script copied into
 * datastore/bin of a temporary install directory. Each test builds installer variables with the
 * helper and runs install through an InstallerProxy over that map. It then reads the outcome the
 * action writes back into the same map under DATASTORE_ES_AUTH_RESULT. A JDK HttpServer on a free
 * local port plays the datastore when a test needs one that answers.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupElasticSearchAuthTest {

    @TempDir
    Path home;

    /**
     * The stub script path is relative to the working directory, so tests must run from a folder
     * beside stubs. REPLACE_EXISTING lets one test call this twice on the same home, as
     * blankPasswordSkipsAndNoDatastoreFails does.
     */
    private Map<String, String> vars(String password, String port) throws Exception {
        Path bin = Files.createDirectories(home.resolve("datastore/bin"));
        Files.copy(Paths.get("../stubs/datastore/bin/elasticsearch-reset-password"),
                bin.resolve("elasticsearch-reset-password"), StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> vars = new HashMap<>();
        vars.put("USER_INSTALL_DIR", home.toString());
        vars.put("DATASTORE_ES_PASSWORD", password);
        vars.put("DATASTORE_HOSTNAME", "127.0.0.1");
        vars.put("DATASTORE_PORT", port);
        return vars;
    }

    @Test
    void resetsThePasswordOnceTheDatastoreAnswers() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with 200 and no
        // body, since a length of -1 means none.
        HttpServer datastore = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        datastore.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        datastore.start();
        try {
            Map<String, String> vars = vars("changeme", String.valueOf(datastore.getAddress().getPort()));
            new SetupElasticSearchAuth().install(new InstallerProxy(vars));
            assertEquals("success", vars.get("DATASTORE_ES_AUTH_RESULT"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            datastore.stop(0);
        }
    }

    @Test
    void blankPasswordSkipsAndNoDatastoreFails() throws Exception {
        // A password of a single space is treated as blank, so the action records "skipped".
        Map<String, String> skipped = vars(" ", "9200");
        new SetupElasticSearchAuth().install(new InstallerProxy(skipped));
        assertEquals("skipped", skipped.get("DATASTORE_ES_AUTH_RESULT"));

        // An empty port makes the datastore unreachable. The next lines show that "failed" is
        // written into the map even though install throws.
        Map<String, String> unreachable = vars("changeme", "");
        assertThrows(FatalInstallException.class, () -> new SetupElasticSearchAuth().install(new InstallerProxy(unreachable)));
        assertEquals("failed", unreachable.get("DATASTORE_ES_AUTH_RESULT"));
    }
}
