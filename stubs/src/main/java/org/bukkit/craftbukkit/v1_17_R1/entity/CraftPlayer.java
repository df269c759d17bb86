// Stand-in for CraftBukkit 1.17's player: the host's players are of this class.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import org.bukkit.craftbukkit.HostPlayer;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

public class CraftPlayer extends HostPlayer {

    public CraftPlayer(CraftServer server, String name) {
        super(server, name);
    }
}
