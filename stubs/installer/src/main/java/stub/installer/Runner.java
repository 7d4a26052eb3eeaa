/*
 * Stand-in for the installer's part in running a custom-code action: loads the action class by
 * name, hands it a proxy whose variables come from NAME=value arguments, and calls install or
 * uninstall. Usage: Runner <action class> install|uninstall [NAME=value ...]
 */
package stub.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.util.HashMap;
import java.util.Map;

public class Runner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner <action class> install|uninstall [NAME=value ...]");
            System.exit(2);
        }
        Map<String, String> variables = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        InstallerProxy proxy = new InstallerProxy(variables);
        try {
            if ("uninstall".equals(args[1])) {
                System.out.println(action.getUninstallStatusMessage());
                action.uninstall(proxy);
            } else {
                System.out.println(action.getInstallStatusMessage());
                action.install(proxy);
            }
            System.out.println("done");
        } catch (InstallException e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
