/*
 * Runs the BackupLibs installer action against temp folders through an InstallerProxy built from a
 * map of variables. USER_MAGIC_FOLDER_4 is the lib folder and USER_MAGIC_FOLDER_2 the backup root,
 * where copies land under backup/lib. Jars in DELETE_FILES_LIB are backed up and removed by
 * install. Jars in UNINSTALL_ADDED_FILES_LIB are backed up by install if present and deleted by
 * uninstall.
 */
package pmt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupLibsTest {

    @TempDir
    Path dir;

    @Test
    void backsUpReplacedLibrariesAndUninstallRemovesAddedOnes() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("lib"));
        Path backup = dir.resolve("backup");
        Files.writeString(lib.resolve("old.jar"), "old");
        Files.writeString(lib.resolve("kept.jar"), "kept");
        Map<String, String> vars = new HashMap<>();
        vars.put("DELETE_FILES_LIB", "old.jar");
        vars.put("UNINSTALL_ADDED_FILES_LIB", "kept.jar,new.jar");
        vars.put("USER_MAGIC_FOLDER_4", lib.toString());
        vars.put("USER_MAGIC_FOLDER_2", backup.toString());
        InstallerProxy proxy = new InstallerProxy(vars);

        new BackupLibs().install(proxy);
        assertFalse(Files.exists(lib.resolve("old.jar")));
        // The copy keeps the lib folder's name, so old.jar lands in backup/lib.
        assertTrue(Files.exists(backup.resolve("lib/old.jar")));
        assertTrue(Files.exists(lib.resolve("kept.jar")));
        assertTrue(Files.exists(backup.resolve("lib/kept.jar")));
        // new.jar does not exist at install time, so nothing is backed up for it.
        assertFalse(Files.exists(backup.resolve("lib/new.jar")));

        // Created only now, as if the install had added it, so uninstall has a file to delete.
        Files.writeString(lib.resolve("new.jar"), "new");
        new BackupLibs().uninstall(proxy);
        assertFalse(Files.exists(lib.resolve("kept.jar")));
        assertFalse(Files.exists(lib.resolve("new.jar")));
        // Uninstall deletes from lib but leaves the backup copy in place.
        assertTrue(Files.exists(backup.resolve("lib/kept.jar")));
    }

    @Test
    void emptyListsLeaveTheLibFolder() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("lib"));
        Files.writeString(lib.resolve("a.jar"), "a");
        Map<String, String> vars = new HashMap<>();
        vars.put("DELETE_FILES_LIB", "");
        vars.put("UNINSTALL_ADDED_FILES_LIB", "");
        vars.put("USER_MAGIC_FOLDER_4", lib.toString());
        vars.put("USER_MAGIC_FOLDER_2", dir.resolve("backup").toString());
        InstallerProxy proxy = new InstallerProxy(vars);

        new BackupLibs().install(proxy);
        new BackupLibs().uninstall(proxy);
        assertTrue(Files.exists(lib.resolve("a.jar")));
    }
}
