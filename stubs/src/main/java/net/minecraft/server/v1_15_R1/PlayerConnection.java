// Stand-in for the Minecraft 1.15 server's player connection: sendPacket delivers to the host's player.
package net.minecraft.server.v1_15_R1;

import org.bukkit.craftbukkit.HostPlayer;

public class PlayerConnection extends HostPlayer.Connection {

    public PlayerConnection(HostPlayer player) {
        super(player);
    }
}
