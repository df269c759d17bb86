// Stand-in for the Bukkit API: a plug-in, as the server's managers see it.
package org.bukkit.plugin;

public interface Plugin {

    boolean isEnabled();
}
