// Stand-in for a Minecraft 1.17 server (none can be had here), and the stubs jar's main class: loads one plug-in
// jar as a server does, then plays console lines as players and the console, printing what each receives.
package org.bukkit.craftbukkit.v1_17_R1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server, PluginManager, BukkitScheduler, ServicesManager {

    private static final String DEFAULT_GROUP = "default";

    private final File folder;
    private final PrintStream out;
    private final World world = () -> "world";
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    /** Each player's group, prefix and suffix, as the Vault providers answer them. */
    private final Map<String, String[]> groups = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Each listener method as {plugin, listener, method}, in the order of registration. */
    private final List<Object[]> handlers = new ArrayList<>();
    /** Each scheduled task as {plugin, task}: run after the console line that scheduled it. */
    private final List<Object[]> tasks = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private JavaPlugin plugin;
    private String fullName;

    /** A server whose plugins/ folder lies in folder, printing to out. */
    public CraftServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        services.put(Permission.class, new Permission() {
            @Override
            public String getPrimaryGroup(Player player) {
                return group(player)[0];
            }
        });
        services.put(Chat.class, new Chat() {
            @Override
            public String getPlayerPrefix(Player player) {
                return group(player)[1];
            }

            @Override
            public String getPlayerSuffix(Player player) {
                return group(player)[2];
            }
        });
    }

    /** java -jar stubs.jar PLUGIN.jar: loads the plug-in, then reads console lines from standard input. */
    public static void main(String[] args) throws IOException {
        CraftServer server = new CraftServer(new File("."), System.out);
        server.load(new File(args[0]));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Reads plugin.yml from the jar, creates its main class, registers its commands and enables it. */
    public JavaPlugin load(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new FileNotFoundException("Jar does not contain plugin.yml: " + jar);
        }
        Map<?, ?> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        fullName = name + " v" + description.get("version");
        print("[console] [" + name + "] Loading " + fullName);
        try {
            plugin = Class.forName(String.valueOf(description.get("main")), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the main class of " + fullName, e);
        }
        Object declared = description.get("commands");
        if (declared instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) declared).entrySet()) {
                Object usage = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("usage") : null;
                String command = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                commands.put(command, new PluginCommand(command, plugin, usage == null ? "" : usage.toString()));
            }
        }
        plugin.init(new File(new File(folder, "plugins"), name), commands);
        print("[console] [" + name + "] Enabling " + fullName);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            print("[console] Error occurred while enabling " + fullName + " (Is it up to date?)");
            e.printStackTrace(out);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** Plays console lines until stop or the end of input, then disables the plug-in. */
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            console(line.trim());
        }
        print("[console] Stopping the server");
        disablePlugin(plugin);
    }

    /** One console line: see the README for what each says. */
    public void console(String line) {
        String[] words = line.split(" +");
        try {
            if (line.startsWith("/")) {
                dispatch(console, line.substring(1));
            } else if (words[0].equals("join")) {
                join(words[1]);
            } else if (words[0].equals("quit")) {
                quit(words[1]);
            } else if (words[0].equals("op")) {
                ops.add(words[1]);
            } else if (words[0].equals("perm")) {
                permissions.computeIfAbsent(words[1], player -> new HashSet<>()).add(words[2]);
            } else if (words[0].equals("group")) {
                groups.put(words[1], new String[] {words[2], words.length > 3 ? words[3] : "", words.length > 4 ? words[4] : ""});
            } else if (!line.isEmpty()) {
                CraftPlayer player = online.get(words[0]);
                String said = line.substring(words[0].length()).trim();
                if (player == null) {
                    print("[console] " + words[0] + " is not online");
                } else if (said.startsWith("/")) {
                    command(player, said);
                } else {
                    chat(player, said);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("[console] Incomplete line: " + line);
        }
        List<Object[]> due = new ArrayList<>(tasks);
        tasks.clear();
        for (Object[] task : due) {
            ((Runnable) task[1]).run();
        }
    }

    private void join(String name) {
        CraftPlayer player = new CraftPlayer(this, name);
        online.put(name, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(String name) {
        CraftPlayer player = online.get(name);
        if (player == null) {
            print("[console] " + name + " is not online");
            return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + name + " left the game");
        callEvent(event);
        online.remove(name);
        broadcast(event.getQuitMessage());
    }

    private void command(CraftPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        callEvent(event);
        if (!event.isCancelled()) {
            // The line as typed is run, not the event's message, which a real server dispatches
            // instead.
            dispatch(player, line.substring(1));
        }
    }

    private void chat(CraftPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        callEvent(event);
        if (!event.isCancelled()) {
            // Sent to every online player and the console from the calling thread, where a real
            // server fires this event off the main thread and sends only to the event's
            // recipients.
            broadcast(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
        }
    }

    /** Runs a plug-in command as a server does: its executor, then its usage when that returns false. */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.getPlugin().isEnabled()) {
            print("[console] Cannot execute command '" + label + "' in plugin " + fullName + " - plugin is disabled.");
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return;
        }
        try {
            // No plugin.yml permission is tested before the executor runs, unlike Bukkit's
            // PluginCommand, which first refuses a sender lacking it.
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length)))
                    && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (RuntimeException e) {
            print("[console] Unhandled exception executing command '" + label + "' in plugin " + fullName);
            e.printStackTrace(out);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    private void callEvent(Event event) {
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[2];
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(handler[1], event);
            } catch (InvocationTargetException e) {
                print("[console] Could not pass event " + event.getClass().getSimpleName() + " to " + fullName);
                e.getCause().printStackTrace(out);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void broadcast(String message) {
        if (message != null) {
            for (CraftPlayer player : online.values()) {
                player.sendMessage(message);
            }
            console.sendMessage(message);
        }
    }

    private String[] group(Player player) {
        return groups.getOrDefault(player.getName(), new String[] {DEFAULT_GROUP, "", ""});
    }

    /** Prints one line of what the console or a player receives. */
    public void print(String line) {
        out.println(line);
        out.flush();
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public boolean hasPermission(String name, String node) {
        return permissions.getOrDefault(name, Collections.emptySet()).contains(node);
    }

    @Override
    public World getWorld(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        // Only the one world named world exists here.
        return world.getName().equals(name) ? world : null;
    }

    /** The online player of that name, or else the one whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (CraftPlayer player : online.values()) {
            String lower = player.getName().toLowerCase(Locale.ROOT);
            if (lower.equals(wanted)) {
                return player;
            }
            if (lower.startsWith(wanted) && (found == null || lower.length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, where a real server returns its configured player limit.
        return 20;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    /** Declared only: the host has no scoreboards. */
    @Override
    public ScoreboardManager getScoreboardManager() {
        throw new UnsupportedOperationException("scoreboards");
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException for this; the stub throws
            // IllegalStateException, which a catch of the former misses.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only methods declared on the listener's own class count, and priority and
        // ignoreCancelled are ignored: handlers run in registration order and see cancelled events
        // too, while Bukkit also takes inherited public handlers and orders them by priority.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Object[] {plugin, listener, method});
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            print("[console] Disabling " + fullName);
            cancelTasks(plugin);
            handlers.removeIf(handler -> handler[0] == plugin);
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // The delay is ignored: the task runs once the current console line is done, not after
        // that many ticks as on a real server, and the id is the list's size, so it repeats once
        // the list is emptied.
        tasks.add(new Object[] {plugin, task});
        return tasks.size();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task[0] == plugin);
    }
}
