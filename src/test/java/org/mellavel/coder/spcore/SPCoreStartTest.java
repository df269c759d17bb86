/*
 * Boots the test host with the compiled plug-in, plays a short console script and checks the log.
 * onEnable sets its configurations, Vault fields and cooldowns, then fails inside
 * VersionController, so the plug-in stays disabled and refuses the gamemode command.
 */
package org.mellavel.coder.spcore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host loads the plug-in through its plugin.yml and enables it, as a server does. */
class SPCoreStartTest {

    @TempDir
    File folder;

    @Test
    void startStopsAtTheHiddenVersionStrings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All host output, console lines and stack traces alike, goes into out, which the test
        // reads back as UTF-8.
        CraftServer server = new CraftServer(folder, new PrintStream(out, true, "UTF-8"));

        // Loads from target/classes, so the plug-in must be compiled before this test runs.
        SPCore plugin = (SPCore) server.load(new File("target/classes"));
        // The script joins a player, has him try the gamemode command, then stops the host.
        server.run(new BufferedReader(new StringReader("join Steve\nSteve /gamemode creative\nstop\n")));
        String log = out.toString("UTF-8");

        // onEnable got through lang.yml, data.yml, Vault's providers and the cooldowns ...
        assertNotNull(plugin.getLang());
        assertNotNull(plugin.getData());
        assertNotNull(plugin.permission);
        assertNotNull(plugin.chat);
        assertNotNull(plugin.getCooldownsChat());
        // ... then VersionController split the server's package on a hidden string, which is null here
        assertTrue(log.contains("[console] Error occurred while enabling SPCore v1.0 (Is it up to date?)"), log);
        assertTrue(log.contains("at org.mellavel.coder.spcore.VersionController.setupVersion"), log);
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("[console] Cannot execute command 'gamemode' in plugin SPCore v1.0 - plugin is disabled."), log);
    }
}
