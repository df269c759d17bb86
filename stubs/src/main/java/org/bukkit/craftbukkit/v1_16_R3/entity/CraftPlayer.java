// Stand-in for CraftBukkit 1.16's player: a player of the host whose handle's connection delivers packets to it.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import net.minecraft.server.v1_16_R3.EntityPlayer;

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
