// Stand-in for the Bukkit API: a section of a configuration, which the plug-in only tests for presence.
package org.bukkit.configuration;

public interface ConfigurationSection {
}
