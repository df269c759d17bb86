/*
 * Plug-in entry point: onEnable loads lang.yml and data.yml from the data folder, fetches Vault's
 * permission and chat providers, builds the two cooldown trackers, runs VersionController, then
 * wires the commands, tab completion and event listeners. The loaded configurations and cooldown
 * objects are kept in fields and handed out through getters, so the commands and listeners, which
 * all receive this plug-in, share one copy of each. Nothing catches a failure, so an exception at
 * any step leaves everything after it unregistered.
 */
package org.mellavel.coder.spcore;

import java.io.File;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.mellavel.coder.spcore.commands.GamemodeManager;
import org.mellavel.coder.spcore.commands.LobbyCommand;
import org.mellavel.coder.spcore.commands.NickerCommand;
import org.mellavel.coder.spcore.commands.SetupCommand;
import org.mellavel.coder.spcore.commands.TabComplete;
import org.mellavel.coder.spcore.commands.TeleportCommand;
import org.mellavel.coder.spcore.listeners.GroupsChatListener;
import org.mellavel.coder.spcore.listeners.GroupsJoinListener;
import org.mellavel.coder.spcore.listeners.GroupsQuitListener;
import org.mellavel.coder.spcore.listeners.PlayerListener;
import org.mellavel.coder.spcore.listeners.PlayerMessages;
import org.mellavel.coder.spcore.listeners.PlayerMotd;
import org.mellavel.coder.spcore.listeners.WorldProtection;
import org.mellavel.coder.spcore.utility.CooldownCMD;
import org.mellavel.coder.spcore.utility.CooldownChat;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class SPCore extends JavaPlugin {

    /**
     * Set once in onEnable from Vault's registered providers and null until then. Other classes
     * read these fields directly, since they have no getters.
     */
    public Permission permission;
    public Chat chat;

    private FileConfiguration lang;
    private FileConfiguration data;
    private CooldownCMD cooldownsCMD;
    private CooldownChat cooldownsChat;

    @Override
    public void onEnable() {
        // A missing file yields an empty configuration, not an error. Nothing in this class writes
        // or saves either file.
        lang = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "lang.yml"));
        data = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "data.yml"));

        ServicesManager services = Bukkit.getServer().getServicesManager();
        // getRegistration gives null when no provider is registered, and the getProvider call then
        // throws. That ends the enable before any command is set up.
        permission = services.getRegistration(Permission.class).getProvider();
        chat = services.getRegistration(Chat.class).getProvider();

        cooldownsCMD = new CooldownCMD(this);
        cooldownsChat = new CooldownChat(this);
        new VersionController(this);

        // Kept in a variable because the same instance is also registered as a listener below, so
        // the command and its events share its state.
        LobbyCommand lobby = new LobbyCommand(this);
        // getCommand gives null for a name not declared in plugin.yml, so each of these five names
        // must be declared there.
        getCommand("gamemode").setExecutor(new GamemodeManager(this));
        getCommand("lobby").setExecutor(lobby);
        getCommand("setlobby").setExecutor(new SetupCommand(this));
        getCommand("nick").setExecutor(new NickerCommand(this));
        getCommand("tp").setExecutor(new TeleportCommand(this));
        TabComplete tabComplete = new TabComplete();
        for (String command : new String[] {"gamemode", "lobby", "setlobby", "nick", "tp"}) {
            getCommand(command).setTabCompleter(tabComplete);
        }

        PluginManager plugins = Bukkit.getPluginManager();
        plugins.registerEvents(lobby, this);
        plugins.registerEvents(new GroupsChatListener(this), this);
        plugins.registerEvents(new GroupsJoinListener(this), this);
        plugins.registerEvents(new GroupsQuitListener(this), this);
        plugins.registerEvents(new PlayerListener(this), this);
        plugins.registerEvents(new PlayerMessages(this), this);
        plugins.registerEvents(new PlayerMotd(this), this);
        plugins.registerEvents(new WorldProtection(this), this);
    }

    public FileConfiguration getLang() {
        return lang;
    }

    public FileConfiguration getData() {
        return data;
    }

    public CooldownCMD getCooldownsCMD() {
        return cooldownsCMD;
    }

    public CooldownChat getCooldownsChat() {
        return cooldownsChat;
    }
}
