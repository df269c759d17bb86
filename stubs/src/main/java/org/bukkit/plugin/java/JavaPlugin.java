// Stand-in for the Bukkit API: the base of a plug-in's main class, set up by the server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private static final Map<Class<?>, JavaPlugin> PLUGINS = new HashMap<>();

    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        // Any subclass can be built here, while Bukkit's constructor throws unless a plug-in class
        // loader loaded the class. A second instance of the same class replaces the first in the
        // map.
        PLUGINS.put(getClass(), this);
    }

    /** Called by the server that loads the plug-in, before it is enabled. */
    public final void init(File dataFolder, Map<String, PluginCommand> commands) {
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = PLUGINS.get(clazz);
        if (plugin == null) {
            throw new IllegalArgumentException(clazz.getName() + " has not been loaded by the server");
        }
        return clazz.cast(plugin);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** config.yml in the data folder, read on the first call. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /** The plugin.yml command of this plug-in by that name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the server: turns the plug-in on or off, running onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
