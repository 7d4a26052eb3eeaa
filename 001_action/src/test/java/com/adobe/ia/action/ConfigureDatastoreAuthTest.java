/*
 * Tests an installer action that rewrites config/application.properties under the install
 * directory, driven by installer variables for the install flag, the directory and the datastore
 * password. Each test builds a fresh config folder in a JUnit temporary directory and runs the
 * action through an InstallerProxy backed by a plain map. It then reloads the properties file to
 * check the keys. Checking the stored password depends on PasswordUtil reading the seed file that
 * the helper wrote.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.pms.updatedetails.PasswordUtil;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigureDatastoreAuthTest {

    @TempDir
    Path home;

    /**
     * Starts application.properties with only datastore.host, so a test can see that existing keys
     * survive the rewrite. seed decides whether seed.properties exists; the missing-seed test
     * needs it absent. Returns the file as it reads after install.
     */
    private Properties run(String installPmt, String password, boolean seed) throws Exception {
        Path config = Files.createDirectories(home.resolve("config"));
        Files.writeString(config.resolve("application.properties"), "datastore.host=localhost\n");
        if (seed) {
            Files.writeString(config.resolve("seed.properties"), "seed=s3cr3tseed\n");
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("INSTALL_PMT", installPmt);
        vars.put("USER_INSTALL_DIR", home.toString());
        vars.put("DATASTORE_ES_PASSWORD", password);
        new ConfigureDatastoreAuth().install(new InstallerProxy(vars));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(config.resolve("application.properties").toFile())) {
            props.load(in);
        }
        return props;
    }

    @Test
    void writesEncryptedCredentialsAndKeepsOtherKeys() throws Exception {
        Properties props = run("1", "changeme", true);
        assertEquals("true", props.getProperty("datastore.authentication"));
        assertEquals("elastic", props.getProperty("datastore.username"));
        assertEquals("localhost", props.getProperty("datastore.host"));
        // SEED_FILE_PATH is a static field, so it is pointed at this test's seed file just before
        // decryptPassword reads it.
        PasswordUtil.SEED_FILE_PATH = home.resolve("config/seed.properties").toString();
        assertEquals("changeme", PasswordUtil.decryptPassword(props.getProperty("datastore.password")));
    }

    @Test
    void blankPasswordTurnsAuthenticationOffAndOtherFlagLeavesFileAlone() throws Exception {
        // A whitespace-only password with INSTALL_PMT "1" gives "false". INSTALL_PMT "0" with a
        // real password leaves the key absent.
        assertEquals("false", run("1", "  ", true).getProperty("datastore.authentication"));
        assertEquals(null, run("0", "changeme", true).getProperty("datastore.authentication"));
    }

    @Test
    void missingSeedIsFatal() {
        // With no seed.properties, install must end in FatalInstallException rather than writing
        // credentials.
        assertThrows(FatalInstallException.class, () -> run("1", "changeme", false));
    }
}
