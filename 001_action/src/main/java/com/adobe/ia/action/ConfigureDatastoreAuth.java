/*
 * When $INSTALL_PMT$ is "1", rewrites the installed config/application.properties to turn
 * datastore authentication on or off, depending on whether the datastore password variable holds
 * non-blank text. With a password, the stored value is whatever PasswordUtil.encryptPassword
 * returns for config/seed.properties, and a null result stops the install. Any other failure is
 * logged and rethrown as a fatal install exception.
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

public class ConfigureDatastoreAuth extends CustomCodeAction
{

    /**
     * Fixed account name written as datastore.username.
     */
    private static final String ES_USERNAME = "elastic";

    public String getInstallStatusMessage()
    {
        return "Configuring datastore connection...";
    }

    public String getUninstallStatusMessage()
    {
        return null;
    }

    public void install(InstallerProxy ip)
            throws InstallException
    {
        String installPmt = ip.substitute("$INSTALL_PMT$");
        // Any other value, including null, leaves application.properties untouched.
        if (!"1".equals(installPmt)) {
            return;
        }

        String installDir = ip.substitute("$USER_INSTALL_DIR$");
        String esPassword = ip.substitute("$DATASTORE_ES_PASSWORD$");

        String appPropsFile = installDir + File.separator
                + "config" + File.separator + "application.properties";

        try {
            Properties props = new Properties();
            // The existing file is loaded first so that store writes every other entry back along
            // with the changed keys. A missing file fails here and becomes a fatal install error.
            try (FileInputStream fis = new FileInputStream(appPropsFile)) {
                props.load(fis);
            }

            if (esPassword != null && !esPassword.trim().isEmpty()) {
                String seedFile = installDir + File.separator
                        + "config" + File.separator + "seed.properties";
                String encrypted = PasswordUtil.encryptPassword(esPassword, seedFile);
                // A null result fails the install rather than leaving authentication off when a
                // password was supplied.
                if (encrypted == null) {
                    throw new FatalInstallException("Could not encrypt the datastore password "
                            + "(missing or empty seed at " + seedFile
                            + "); refusing to leave datastore authentication disabled.");
                }
                props.setProperty("datastore.authentication", "true");
                props.setProperty("datastore.username", ES_USERNAME);
                props.setProperty("datastore.password", encrypted);
            } else {
                // A null, empty or whitespace-only password disables authentication; existing
                // username and password keys are left as they were.
                props.setProperty("datastore.authentication", "false");
            }

            try (FileOutputStream fos = new FileOutputStream(appPropsFile)) {
                props.store(fos, null);
            }
        } catch (InstallException ie) {
            throw ie;
        } catch (Exception e) {
            System.err.println("ConfigureDatastoreAuth: failed to update "
                    + "application.properties: " + e.getMessage());
            e.printStackTrace();
            throw new FatalInstallException(
                    "Failed to configure datastore authentication"
                    + " in application.properties: " + e.getMessage());
        }
    }

    public void uninstall(UninstallerProxy proxy)
            throws InstallException
    {
    }
}
