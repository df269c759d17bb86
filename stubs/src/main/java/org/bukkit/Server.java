// Stand-in for the Bukkit API: the server, as the plug-in and Bukkit's static calls see it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {

    World getWorld(String name);

    Player getPlayer(String name);

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ScoreboardManager getScoreboardManager();
}
