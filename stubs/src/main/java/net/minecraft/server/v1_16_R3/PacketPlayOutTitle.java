// Stand-in for the Minecraft 1.16 server's title packet: title times, subtitle or title for the player.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.HostPlayer;

public class PacketPlayOutTitle extends HostPlayer.Packet {

    public enum EnumTitleAction {
        TITLE, SUBTITLE, TIMES
    }

    public PacketPlayOutTitle(EnumTitleAction action, IChatBaseComponent text) {
        this(action, text, -1, -1, -1);
    }

    public PacketPlayOutTitle(EnumTitleAction action, IChatBaseComponent text, int fadeIn, int stay, int fadeOut) {
        super(action.name(), text, fadeIn, stay, fadeOut);
    }
}
