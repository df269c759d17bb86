// Stand-in for the Bukkit API: a player on the server.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends Entity, CommandSender {

    UUID getUniqueId();

    String getDisplayName();

    void setDisplayName(String name);

    void setPlayerListName(String name);

    void setGameMode(GameMode mode);

    void playSound(Location location, Sound sound, float volume, float pitch);

    int getLevel();

    int getTotalExperience();

    int getStatistic(Statistic statistic);

    void setScoreboard(Scoreboard scoreboard);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    Spigot spigot();

    /** Spigot's chat-component calls; the server's player overrides them. */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
