// Stand-in for the Bukkit API: a world of the server.
package org.bukkit;

public interface World {

    String getName();
}
