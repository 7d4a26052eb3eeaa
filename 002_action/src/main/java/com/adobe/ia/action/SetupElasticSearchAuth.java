package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Installer action that sets the elastic user's password through the bundled reset tool and
 * records the outcome in $DATASTORE_ES_AUTH_RESULT$ as skipped, success or failed.
 */
public class SetupElasticSearchAuth extends CustomCodeAction {
    
    private static final String ES_USERNAME = "elastic";
    private static final String RESULT_VAR = "$DATASTORE_ES_AUTH_RESULT$";
    
    @Override
    public String getInstallStatusMessage() {
        return "Configuring Elasticsearch authentication...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return null;
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String esPassword = ip.substitute("$DATASTORE_ES_PASSWORD$");
        String host = ip.substitute("$DATASTORE_HOSTNAME$");
        String port = ip.substitute("$DATASTORE_PORT$");

        // With a null or whitespace-only password there is nothing to set, so neither the wait nor
        // the reset runs and the action does not fail.
        if (esPassword == null || esPassword.trim().isEmpty()) {
            ip.setVariable(RESULT_VAR, "skipped");
            return;
        }

        // A missing os.name falls back to "" and is treated as non-Windows.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

        // Wait (up to 180 s) until Elasticsearch is reachable before resetting the password.
        if (!waitForElasticsearch(host, port, 180000L)) {
            // Set before throwing so later installer steps can read the outcome.
            ip.setVariable(RESULT_VAR, "failed");
            System.err.println("SetupElasticSearchAuth: Elasticsearch did not become reachable at "
                    + host + ":" + port + "; cannot reset the 'elastic' password.");
            throw new FatalInstallException(
                    "Elasticsearch did not become reachable at " + host + ":" + port
                    + "; cannot configure datastore authentication.");
        }

        try {
            // Retry the reset up to three times.
            int exitCode = -1;
            // Each failed attempt is followed by a 5 s pause. Three failures therefore add at
            // least 15 s on top of the tool runs.
            for (int attempt = 1; attempt <= 3; attempt++) {
                exitCode = resetElasticPassword(installDir, esPassword, isWindows);
                if (exitCode == 0) {
                    break;
                }
                System.err.println("SetupElasticSearchAuth: reset attempt " + attempt + " exited with code " + exitCode);
                sleepQuietly(5000L);
            }

            ip.setVariable(RESULT_VAR, exitCode == 0 ? "success" : "failed");

            if (exitCode != 0) {
                throw new FatalInstallException(
                        "Failed to reset the Elasticsearch 'elastic' password after 3 attempts (last exit code "
                        + exitCode + ").");
            }
        } catch (InstallException ie) {
            throw ie;
        } catch (Exception e) {
            ip.setVariable(RESULT_VAR, "failed");
            System.err.println("SetupElasticSearchAuth: failed to reset the 'elastic' password: " + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException("Failed to reset the Elasticsearch 'elastic' password: " + e.getMessage());
        }
    }

    /**
     * Polls the Elasticsearch HTTP endpoint until it responds (any HTTP status,
     * including an auth-challenge 401 once security is already on, counts as
     * "up") or the timeout elapses.
     *
     * @return true once the node answers, false on timeout or a missing host or port.
     */
    private boolean waitForElasticsearch(String host, String port, long timeoutMs) {
        if (host == null || host.trim().isEmpty() || port == null || port.trim().isEmpty()) {
            return false;
        }
        String url = "http://" + host + ":" + port + "/";
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The deadline is only checked between probes. A probe of up to 6 s (3 s connect plus 3 s
        // read) followed by the 3 s pause can run up to about 9 s past it.
        while (System.currentTimeMillis() < deadline) {
            if (probe(url)) {
                return true;
            }
            sleepQuietly(3000L);
        }
        return false;
    }

    /**
     * Single short HTTP probe. Any response code (even 401/403 once auth is on)
     * means the node is up and serving; only a connect/read failure means it is
     * not yet reachable.
     */
    private boolean probe(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            // getResponseCode returns -1 when the reply is not valid HTTP, which counts as not up.
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Restore the interrupt flag so the caller can still observe it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void uninstall(UninstallerProxy proxy) throws InstallException {
    }

    /**
     * Runs the elasticsearch-reset-password tool, supplying the new password
     * twice on stdin.
     *
     * @return the process exit code (0 means the password was set)
     */
    private int resetElasticPassword(String installDir, String password, boolean isWindows) throws Exception {
        String binDir = installDir + File.separator + "datastore" + File.separator + "bin";
        String resetTool = binDir + File.separator
                + (isWindows ? "elasticsearch-reset-password.bat" : "elasticsearch-reset-password");

        List<String> command = new ArrayList<>();
        if (isWindows) {
            command.add("cmd");
            command.add("/c");
            // Quote the full path so paths with spaces survive cmd /c.
            command.add("\"" + resetTool + "\"");
        } else {
            command.add(resetTool);
        }
        command.add("-u");
        command.add(ES_USERNAME);
        command.add("-i");
        // Batch mode.
        command.add("-b");

        ProcessBuilder pb = new ProcessBuilder(command);
        // With stderr merged into stdout, only one pipe needs draining.
        pb.redirectErrorStream(true);
        // Run the tool from the Elasticsearch bin directory.
        pb.directory(new File(binDir));
        final Process proc = pb.start();

        // Drain merged output concurrently so the tool never blocks writing to a
        // full pipe buffer before it reads our password input.
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                    while (reader.readLine() != null) {
                        // discard output; never log or capture
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // Daemon, so a drain thread stuck on the pipe cannot keep the installer JVM alive.
        drain.setDaemon(true);
        drain.start();

        // Writes the password and then its confirmation. Closing the stream sends end-of-input so
        // the tool cannot wait for more.
        try (OutputStream os = proc.getOutputStream()) {
            os.write((password + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            os.write((password + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        int exitCode = proc.waitFor();
        // The exit code is already known here. The join only waits up to 5 s for the reader to
        // finish and never changes the result.
        drain.join(5000L);
        return exitCode;
    }
}
