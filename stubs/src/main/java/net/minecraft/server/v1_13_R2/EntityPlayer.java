// Stand-in for the Minecraft 1.13 server's player entity: holds the connection to the host's player.
package net.minecraft.server.v1_13_R2;

import org.bukkit.craftbukkit.HostPlayer;

public class EntityPlayer {

    public final PlayerConnection playerConnection;

    public EntityPlayer(HostPlayer player) {
        playerConnection = new PlayerConnection(player);
    }
}
