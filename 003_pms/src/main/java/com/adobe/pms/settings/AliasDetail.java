package com.adobe.pms.settings;

/**
 * One entry of the alias list in the monitor settings. The server reads none of its fields; the
 * entries are kept for the nodes, which read the stored settings themselves.
 */
public class AliasDetail {

}
