/*
 * Holds one shared constant: this plugin module's project name.
 */
package kd.bos.cbs.plugin.common;

public class Constant {

    public static final String PROJECT_NAME = "bos-cbs-plugin";
}
