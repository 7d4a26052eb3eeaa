/*
 * Checks that createProps writes the datastore answers into a Properties object and that
 * validateBooleanValue maps yes/no answers to "true" or "false". The first test points
 * PasswordUtil's static seed path at a temp file, so encrypting and decrypting the password both
 * read that seed. The second test reaches the private parser through reflection.
 */
package com.adobe.pms.updatedetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateDataStoreDetailsTest {

    @TempDir
    Path home;

    @Test
    void writesTheAnswersWithAnEncryptedPassword() throws Exception {
        Files.writeString(home.resolve("seed.properties"), "seed=abc\n");
        // SEED_FILE_PATH is a static field, so this value stays set after the test ends.
        PasswordUtil.SEED_FILE_PATH = home.resolve("seed.properties").toString();
        Properties props = new Properties();
        props.setProperty("datastore.username", "old");
        props.setProperty("other", "kept");

        UpdateDataStoreDetails.createProps(props, "elastic", "pw", "db.local", "9201", "false", "true");
        assertEquals("elastic", props.getProperty("datastore.username"));
        assertEquals("pw", PasswordUtil.decryptPassword(props.getProperty("datastore.password")));
        assertEquals("db.local", props.getProperty("datastore.host"));
        assertEquals("9201", props.getProperty("datastore.port"));
        assertEquals("true", props.getProperty("datastore.authentication"));
        assertEquals("kept", props.getProperty("other"));

        // A null username leaves the stored username ("elastic") in place.
        UpdateDataStoreDetails.createProps(props, null, null, "h", "1", "false", "false");
        assertEquals("elastic", props.getProperty("datastore.username"));

        // With the seed file absent, encrypting the password fails with IllegalStateException.
        PasswordUtil.SEED_FILE_PATH = home.resolve("missing.properties").toString();
        assertThrows(IllegalStateException.class,
                () -> UpdateDataStoreDetails.createProps(props, "elastic", "pw", "h", "1", "false", "true"));
    }

    @Test
    void yesNoAnswersFallBackToTheDefault() throws Exception {
        Method parse = UpdateDataStoreDetails.class.getDeclaredMethod("validateBooleanValue", String.class, String.class);
        parse.setAccessible(true);
        // The answer wins over the default: "y" gives "true" even though the default is "N".
        assertEquals("true", parse.invoke(null, "y", "N"));
        assertEquals("false", parse.invoke(null, "n", "Y"));
        // An empty answer takes the default, so "Y" gives "true"; an unknown answer with an
        // unknown default gives "false".
        assertEquals("true", parse.invoke(null, "", "Y"));
        assertEquals("false", parse.invoke(null, "maybe", "?"));
    }
}
