// Stand-in for the Minecraft 1.10 server's player entity: holds the connection to the host's player.
package net.minecraft.server.v1_10_R1;

import org.bukkit.craftbukkit.HostPlayer;

public class EntityPlayer {

    public final PlayerConnection playerConnection;

    public EntityPlayer(HostPlayer player) {
        playerConnection = new PlayerConnection(player);
    }
}
