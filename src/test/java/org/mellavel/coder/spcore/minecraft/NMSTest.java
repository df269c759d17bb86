/*
 * Checks what a player receives when each version class sends titles and action bars. Each test
 * builds the matching host player on a fresh host whose output goes to out, then reads back only
 * that player's lines. The 1.17 path is expected to arrive in the order times, title, subtitle,
 * while the 1.8 packets arrive times, subtitle, title. The 1.12 and 1.17 action bars carry a
 * leading §f that the 1.9 one lacks.
 */
package org.mellavel.coder.spcore.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_12_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_17_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_8_R3;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_9_R2;

/** Each way the version classes send titles and action bars, as the player receives them. */
class NMSTest {

    @TempDir
    File folder;

    /**
     * JUnit makes a new test instance per method by default, so each test reads only its own
     * output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private CraftServer server() throws UnsupportedEncodingException {
        return new CraftServer(folder, new PrintStream(out, true, "UTF-8"));
    }

    /** What Steve received, in order. */
    private List<String> received() throws UnsupportedEncodingException {
        List<String> lines = new ArrayList<>();
        // \R splits on any line break, so the filter works whatever line ending the host prints.
        for (String line : out.toString("UTF-8").split("\\R")) {
            // Keeps only Steve's lines and strips the prefix, so the expected values hold just the
            // delivered text.
            if (line.startsWith("[Steve] ")) {
                lines.add(line.substring("[Steve] ".length()));
            }
        }
        return lines;
    }

    @Test
    void bukkitApiSendsTitleAndActionBar() throws Exception {
        NMS nms = new NMS_v1_17_R1();
        org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer steve = new org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer(server(), "Steve");

        // Fade-in, stay and fade-out of 10, 70 and 20 reach the player unchanged as the times
        // line.
        nms.sendTitle(steve, "Welcome", "to the lobby", 10, 70, 20);
        nms.sendActionBar(steve, "Hello");

        assertEquals(Arrays.asList("title times 10 70 20", "title Welcome", "subtitle to the lobby", "action bar §fHello"), received());
    }

    @Test
    void titlePacketsArriveAsTimesThenSubtitleThenTitle() throws Exception {
        org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer steve = new org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer(server(), "Steve");

        new NMS_v1_8_R3().sendTitle(steve, "Welcome", "to the lobby", 10, 70, 20);

        List<String> lines = received();
        // Checking the count first makes an extra or missing packet fail with the whole list in
        // the message.
        assertEquals(3, lines.size(), lines.toString());
        assertEquals("title times 10 70 20", lines.get(0));
        // the subtitle's JSON wrappers are hidden strings: what arrives holds the subtitle between them
        assertTrue(lines.get(1).startsWith("subtitle ") && lines.get(1).contains("to the lobby"), lines.get(1));
        assertEquals("title Welcome", lines.get(2));
    }

    @Test
    void chatPacketOfTypeTwoIsTheActionBar() throws Exception {
        org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer steve = new org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer(server(), "Steve");

        new NMS_v1_9_R2().sendActionBar(steve, "Hello");

        assertEquals(Arrays.asList("action bar Hello"), received());
    }

    @Test
    void spigotSendsTheActionBar() throws Exception {
        org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer steve = new org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer(server(), "Steve");

        new NMS_v1_12_R1().sendActionBar(steve, "Hello");

        assertEquals(Arrays.asList("action bar §fHello"), received());
    }
}
