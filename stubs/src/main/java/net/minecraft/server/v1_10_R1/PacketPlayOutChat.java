// Stand-in for the Minecraft 1.10 server's chat packet: type 2 is the action bar, any other a chat line.
package net.minecraft.server.v1_10_R1;

import org.bukkit.craftbukkit.HostPlayer;

public class PacketPlayOutChat extends HostPlayer.Packet {

    public PacketPlayOutChat(IChatBaseComponent text, byte type) {
        super(type == 2 ? "ACTION_BAR" : "CHAT", text, 0, 0, 0);
    }
}
