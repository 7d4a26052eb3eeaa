/*
 * Stand-in for an update jar of the update feed (the maker's are installer programs). The PMS runs
 * it as "java -jar <jar> -i silent -f <PMS_HOME>/hf-updates/hotfix.properties" and takes PMS_HOME
 * from the file's USER_INSTALL_DIR. Run as the downloaded jar it installs update pmthf-2: it records
 * the update in hf-updates/updates.xml and hf-updates/installed_updates.xml and copies itself to
 * hf-updates/pmthf-2/uninstall/uninstaller.jar. Run as that uninstaller.jar it removes the update
 * from both lists and deletes hf-updates/pmthf-2.
 */
package stub.updatefeed;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class Update {

	static final String ID = "pmthf-2";
	static final String ITEM = "<item><title>Update 2</title><pmthf_id>" + ID + "</pmthf_id><pmthf_server>2023,0,0</pmthf_server>"
			+ "<pmthf_buildnumber>2</pmthf_buildnumber><pmthf_filename>pmthf_2023_0_0_2.jar</pmthf_filename></item>";

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(args[Arrays.asList(args).indexOf("-f") + 1]))) {
			props.load(in);
		}
		Path updates = Path.of(props.getProperty("USER_INSTALL_DIR"), "hf-updates");
		Path self = Path.of(Update.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		boolean uninstall = self.getFileName().toString().equals("uninstaller.jar");
		for (String name : new String[] { "updates.xml", "installed_updates.xml" }) {
			Path file = updates.resolve(name);
			List<String> lines = new ArrayList<>(Files.exists(file) ? Files.readAllLines(file) : List.of("<rss><channel>", "</channel></rss>"));
			lines.removeIf(line -> line.contains("<pmthf_id>" + ID + "</pmthf_id>"));
			if (!uninstall) {
				lines.add(lines.size() - 1, ITEM);
			}
			Files.write(file, lines);
		}
		Path dir = updates.resolve(ID);
		if (uninstall) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		} else {
			Files.createDirectories(dir.resolve("uninstall"));
			Files.copy(self, dir.resolve("uninstall/uninstaller.jar"), StandardCopyOption.REPLACE_EXISTING);
		}
		System.out.println((uninstall ? "uninstalled " : "installed ") + ID);
	}
}
