/*
 * Turns on datastore authentication in the installed application.properties when $INSTALL_PMT$ is
 * "1". It loads the file under the install directory's config folder, encrypts a non-blank
 * $DATASTORE_ES_PASSWORD$ with the seed file beside it, and writes the flag, username and
 * encrypted password back. A blank password writes only the flag as false. Any load, encrypt or
 * write failure aborts the install with a FatalInstallException.
 */
package com.adobe.ia.action;

import com.adobe.pms.updatedetails.PasswordUtil;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ConfigureDatastoreAuth extends CustomCodeAction {

    private static final String ES_USERNAME = "elastic";

    @Override
    public String getInstallStatusMessage() {
        return "Configuring datastore connection...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return null;
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        // Only runs when $INSTALL_PMT$ is set to 1.
        String installPmt = ip.substitute("$INSTALL_PMT$");
        // Any other value, including an unset variable, leaves application.properties untouched.
        if (!"1".equals(installPmt)) {
            return;
        }

        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String esPassword = ip.substitute("$DATASTORE_ES_PASSWORD$");

        String appPropsFile = installDir + File.separator + "config" + File.separator + "application.properties";

        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(appPropsFile)) {
                props.load(fis);
            }

            // A password of only spaces counts as blank here.
            if (esPassword != null && !esPassword.trim().isEmpty()) {
                // Fail closed: abort if the password cannot be encrypted.
                String seedFile = installDir + File.separator + "config" + File.separator + "seed.properties";
                String encrypted = PasswordUtil.encryptPassword(esPassword, seedFile);
                // Keys are set only after encryption succeeds, so a failure here leaves the file
                // unchanged.
                if (encrypted == null) {
                    throw new FatalInstallException("Could not encrypt the datastore password (missing or empty seed at "
                        + seedFile + "); refusing to leave datastore authentication disabled.");
                }
                props.setProperty("datastore.authentication", "true");
                props.setProperty("datastore.username", ES_USERNAME);
                props.setProperty("datastore.password", encrypted);
            } else {
                // Existing username and password keys from an earlier run are kept and not
                // removed.
                props.setProperty("datastore.authentication", "false");
            }

            try (FileOutputStream fos = new FileOutputStream(appPropsFile)) {
                // Properties.store rewrites the whole file from the map, so original comments and
                // key order are not kept.
                props.store(fos, null);
            }
        } catch (InstallException ie) {
            // Rethrown as is so the seed-failure message from above is not rewrapped by the
            // generic handler below.
            throw ie;
        } catch (Exception e) {
            System.err.println("ConfigureDatastoreAuth: failed to update application.properties: " + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException("Failed to configure datastore authentication in application.properties: "
                + e.getMessage());
        }
    }

    /**
     * Nothing is reverted on uninstall.
     */
    @Override
    public void uninstall(UninstallerProxy proxy) throws InstallException {
    }
}
