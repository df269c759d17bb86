// Stand-in for the Minecraft 1.11 server's player entity: holds the connection to the host's player.
package net.minecraft.server.v1_11_R1;

import org.bukkit.craftbukkit.HostPlayer;

public class EntityPlayer {

    public final PlayerConnection playerConnection;

    public EntityPlayer(HostPlayer player) {
        playerConnection = new PlayerConnection(player);
    }
}
