// Stand-in for CraftBukkit 1.12's player: a player of the host whose handle's connection delivers packets to it.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityPlayer;

import org.bukkit.craftbukkit.HostPlayer;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

public class CraftPlayer extends HostPlayer {

    private final EntityPlayer handle = new EntityPlayer(this);

    public CraftPlayer(CraftServer server, String name) {
        super(server, name);
    }

    public EntityPlayer getHandle() {
        return handle;
    }
}
