/*
 * Stand-in for the installer's custom-code API: the installer's variables as an uninstall action
 * sees them.
 */
package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UninstallerProxy {

    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

    protected final Map<String, String> variables;

    public UninstallerProxy(Map<String, String> variables) {
        this.variables = variables;
    }

    /** Replaces each $NAME$ with the variable's value; an unknown variable becomes empty. */
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(variables.getOrDefault(m.group(1), "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
