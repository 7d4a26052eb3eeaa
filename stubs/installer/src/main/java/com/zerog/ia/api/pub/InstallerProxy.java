/*
 * Stand-in for the installer's custom-code API: the installer's variables as an install action
 * sees them. The runner (stub.installer.Runner) gives the values.
 */
package com.zerog.ia.api.pub;

import java.util.Map;

public class InstallerProxy extends UninstallerProxy {

    public InstallerProxy(Map<String, String> variables) {
        super(variables);
    }

    /** Sets an installer variable; the stand-in prints it, as the installer would record it. */
    public void setVariable(String name, Object value) {
        String key = name.replace("$", "");
        variables.put(key, String.valueOf(value));
        System.out.println("setVariable " + key + "=" + value);
    }
}
