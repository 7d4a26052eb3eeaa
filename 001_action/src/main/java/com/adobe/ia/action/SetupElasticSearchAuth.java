/*
 * Sets the datastore's 'elastic' account password to the value of the installer's password
 * variable by running the bundled reset tool under datastore/bin. It records the outcome as
 * "skipped", "success" or "failed" in $DATASTORE_ES_AUTH_RESULT$. install first polls the
 * configured host and port over HTTP for up to three minutes. It then runs the tool up to three
 * times, feeding the password on stdin while a daemon thread discards the tool's output. A blank
 * password skips all of this; an unreachable datastore or three non-zero exits end the install
 * with a fatal exception.
 */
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

public class SetupElasticSearchAuth extends CustomCodeAction
{

    /**
     * Installer variable for the outcome; each exit path after the variables are read sets it
     * before returning or throwing.
     */
    private static final String RESULT_VAR = "$DATASTORE_ES_AUTH_RESULT$";

    private static final String ES_USERNAME = "elastic";

    public String getInstallStatusMessage()
    {
        return "Configuring Elasticsearch authentication...";
    }

    public String getUninstallStatusMessage()
    {
        return null;
    }

    public void install(InstallerProxy ip)
            throws InstallException
    {
        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String esPassword = ip.substitute("$DATASTORE_ES_PASSWORD$");
        String host = ip.substitute("$DATASTORE_HOSTNAME$");
        String port = ip.substitute("$DATASTORE_PORT$");

        // If no password was provided, skip.
        if (esPassword == null || esPassword.trim().isEmpty()) {
            ip.setVariable(RESULT_VAR, "skipped");
            return;
        }

        String os = System.getProperty("os.name", "").toLowerCase();
        // Any os.name containing "win" selects the .bat tool run through cmd /c; every other OS
        // runs the tool directly.
        boolean isWindows = os.contains("win");

        // Wait for the datastore to become reachable before resetting the password.
        if (!waitForElasticsearch(host, port, 180000)) {
            ip.setVariable(RESULT_VAR, "failed");
            System.err.println("SetupElasticSearchAuth: Elasticsearch did not become reachable at "
                    + host + ":" + port + "; cannot reset the 'elastic' password.");
            throw new FatalInstallException("Elasticsearch did not become reachable at "
                    + host + ":" + port + "; cannot configure datastore authentication.");
        }

        try {
            // Attempt the reset up to 3 times, sleeping 5s between attempts.
            int exitCode = -1;
            // Example: exits of 1, 1, 0 give two logged failures, two 5 s sleeps and "success".
            // Three non-zero exits leave the last code in exitCode, after a final 5 s sleep.
            for (int attempt = 1; attempt <= 3; attempt++) {
                exitCode = resetElasticPassword(installDir, esPassword, isWindows);
                if (exitCode == 0) {
                    break;
                }
                System.err.println("SetupElasticSearchAuth: reset attempt " + attempt
                        + " exited with code " + exitCode);
                sleepQuietly(5000);
            }

            ip.setVariable(RESULT_VAR, (exitCode == 0) ? "success" : "failed");
            if (exitCode != 0) {
                throw new FatalInstallException("Failed to reset the Elasticsearch 'elastic' "
                        + "password after 3 attempts (last exit code " + exitCode + ").");
            }
        } catch (InstallException ie) {
            throw ie;
        } catch (Exception e) {
            ip.setVariable(RESULT_VAR, "failed");
            System.err.println("SetupElasticSearchAuth: failed to reset the 'elastic' password: "
                    + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException("Failed to reset the Elasticsearch 'elastic' "
                    + "password: " + e.getMessage());
        }
    }

    /**
     * Returns false at once for a null or blank host or port, so missing settings count as an
     * unreachable datastore. Otherwise it probes the root URL until one probe succeeds or the
     * deadline passes.
     */
    private boolean waitForElasticsearch(String host, String port, long timeoutMs)
    {
        if (host == null || host.trim().isEmpty() || port == null || port.trim().isEmpty()) {
            return false;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (probe("http://" + host + ":" + port + "/")) {
                return true;
            }
            sleepQuietly(3000);
        }
        return false;
    }

    private boolean probe(String url)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            // Any HTTP status counts as reachable, including an error status from a secured node.
            // getResponseCode gives -1 when there is no valid HTTP response, and connection errors
            // or timeouts land in the catch, so both count as down.
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void sleepQuietly(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag instead of throwing, so the calling loops carry on.
            Thread.currentThread().interrupt();
        }
    }

    public void uninstall(UninstallerProxy proxy)
            throws InstallException
    {
    }

    /**
     * Returns the tool's exit code, and install treats only 0 as success. Failures to start the
     * process, such as a missing tool, propagate as exceptions.
     */
    private int resetElasticPassword(String installDir, String password, boolean isWindows)
            throws Exception
    {
        String binDir = installDir + File.separator + "datastore"
                + File.separator + "bin";

        String resetTool = binDir + File.separator
                + (isWindows ? "elasticsearch-reset-password.bat"
                                : "elasticsearch-reset-password");

        List<String> command = new ArrayList<String>();
        if (isWindows) {
            command.add("cmd");
            command.add("/c");
            // The quotes keep an install path containing spaces as one argument to cmd.
            command.add("\"" + resetTool + "\"");
        } else {
            command.add(resetTool);
        }
        command.add("-u");
        command.add(ES_USERNAME);
        command.add("-i");
        command.add("-b");

        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout leaves one stream for the drain thread to empty.
        pb.redirectErrorStream(true);
        pb.directory(new File(binDir));

        final Process proc = pb.start();

        // Drain combined stdout/stderr so the tool can't block on a full pipe.
        Thread drain = new Thread(new Runnable()
        {
            public void run()
            {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                    while (reader.readLine() != null) {
                        // discard
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        });
        // Daemon, so a reader still blocked on output cannot keep the installer's JVM alive.
        drain.setDaemon(true);
        drain.start();

        // Write the new password twice to the tool's stdin.
        try (OutputStream os = proc.getOutputStream()) {
            // Each line ends with the platform separator. Closing the stream at the end of the try
            // block sends end-of-input, so the tool does not wait for more.
            os.write((password + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            os.write((password + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        int exitCode = proc.waitFor();
        // Gives the drain thread up to 5 s to read any leftover output; the exit code is returned
        // whether or not it has finished.
        drain.join(5000);

        return exitCode;
    }
}
