/*
 * Stand-in for the installer's custom-code API: the exception an action throws to report failure.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
