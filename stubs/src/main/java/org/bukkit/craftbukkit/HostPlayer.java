// Stand-in for CraftBukkit (no Minecraft server can be had here): a player of the host, who receives everything
// as a line "[NAME] text" on the host's output. Each version's CraftPlayer is one.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

public abstract class HostPlayer implements Player {

    private final CraftServer server;
    private final String name;
    private String displayName;
    private Location location;

    protected HostPlayer(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.displayName = name;
        this.location = new Location(server.getWorld("world"), 0, 64, 0, 0, 0);
    }

    /** Shows the line as this player receives it. */
    public void receive(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        // This is the UUID an offline-mode server gives; an online-mode server uses the account's
        // own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String node) {
        if (node == null) {
            throw new IllegalArgumentException("Permission name cannot be null");
        }
        return isOp() || server.hasPermission(name, node);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null ? this.name : name;
        receive("display name " + displayName);
    }

    @Override
    public void setPlayerListName(String name) {
        receive("list name " + (name == null ? this.name : name));
    }

    @Override
    public void setGameMode(GameMode mode) {
        receive("game mode " + mode);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (location != null && sound != null) {
            receive("sound " + sound + " " + volume + " " + pitch);
        }
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds and fires no PlayerTeleportEvent, unlike a real server, where a
        // cancelled event makes it return false.
        this.location = location;
        receive("teleport " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " "
                + location.getZ());
        return true;
    }

    /** The host has no gravity, so nothing reads a fall distance. */
    @Override
    public void setFallDistance(float distance) {
    }

    @Override
    public int getLevel() {
        // Fixed at 0, where a real server returns the player's experience level.
        return 0;
    }

    @Override
    public int getTotalExperience() {
        // Fixed at 0, where a real server returns the player's total experience.
        return 0;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Fixed at 0 for every statistic, where a real server returns the player's recorded count.
        return 0;
    }

    /** Declared only: the host has no scoreboards. */
    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        throw new UnsupportedOperationException("scoreboards");
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        new Packet("TIMES", null, fadeIn, stay, fadeOut).deliverTo(this);
        if (title != null) {
            new Packet("TITLE", () -> title, 0, 0, 0).deliverTo(this);
        }
        if (subtitle != null) {
            new Packet("SUBTITLE", () -> subtitle, 0, 0, 0).deliverTo(this);
        }
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                receive(BaseComponent.toLegacyText(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                new Packet(position == ChatMessageType.ACTION_BAR ? "ACTION_BAR" : "CHAT", () -> text, 0, 0, 0).deliverTo(HostPlayer.this);
            }
        };
    }

    /** Chat text that a version's ChatSerializer made: the JSON it was given. */
    public interface Text {

        String json();
    }

    /** A title or chat packet of any version, shown as the player receives it. */
    public static class Packet {

        private final String kind;
        private final Text text;
        private final int fadeIn;
        private final int stay;
        private final int fadeOut;

        protected Packet(String kind, Text text, int fadeIn, int stay, int fadeOut) {
            this.kind = kind;
            this.text = text;
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
        }

        void deliverTo(HostPlayer player) {
            if (kind.equals("TIMES")) {
                player.receive("title times " + fadeIn + " " + stay + " " + fadeOut);
            } else if (kind.equals("TITLE")) {
                player.receive("title " + text.json());
            } else if (kind.equals("SUBTITLE")) {
                player.receive("subtitle " + text.json());
            } else {
                player.receive((kind.equals("ACTION_BAR") ? "action bar " : "") + text.json());
            }
        }
    }

    /** A version's player connection: delivers each packet to its player. */
    public static class Connection {

        private final HostPlayer player;

        protected Connection(HostPlayer player) {
            this.player = player;
        }

        public void sendPacket(Packet packet) {
            packet.deliverTo(player);
        }
    }
}
