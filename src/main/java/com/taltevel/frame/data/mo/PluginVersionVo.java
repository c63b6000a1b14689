package com.taltevel.frame.data.mo;

/**
 * A plugin's new version in an update; MainActivity only keeps a list of them.
 */
public class PluginVersionVo {
}
