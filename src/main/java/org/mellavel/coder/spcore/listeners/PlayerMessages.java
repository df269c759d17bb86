/*
 * Sends each joining player one clickable chat line built from four configured entries, when a
 * config flag is on. Each entry has a label, a link and a hover description read from the config.
 * The label and description are colored, and PlaceholderAPI fills the description for the joining
 * player. Each entry becomes a component that opens its link on click and shows its description on
 * hover. The last three are appended to the first as extras, so all four arrive as one message. As
 * in PlayerListener, the static block fills constantInts before constantStrings, and every config
 * path comes from constantStrings by index.
 */
package org.mellavel.coder.spcore.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerMessages implements Listener {
    /**
     * Plugin handle; the config is fetched from it on each join rather than cached.
     */
    private final SPCore spc;

    public PlayerMessages(SPCore spc) {
        this.spc = spc;
    }

    @EventHandler
    public void onJoinNetworks(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        FileConfiguration config = spc.getConfig();
        // Nothing is built or sent unless this flag is true. constantInts[0] folds to 0: 0xdf ^
        // 0x9f and 0x7e ^ 0x3e are both 0x40, and 0x40 & ~0x40 is 0.
        if (config.getBoolean(constantStrings[constantInts[0]])) {
            // Each entry reads three consecutive slots in the order label, link, description:
            // slots 1 to 3 here, then 4 to 6, 7 to 9 and 10 to 12.
            String tiktok = config.getString(constantStrings[constantInts[1]]);
            String tiktokLink = config.getString(constantStrings[constantInts[2]]);
            String tiktokDesc = config.getString(constantStrings[constantInts[3]]);
            // Coloring runs before placeholder substitution, so text inserted by PlaceholderAPI
            // does not pass through Msg.color. The label is only colored, and the link is used
            // exactly as read.
            tiktok = Msg.color(tiktok);
            tiktokDesc = Msg.color(tiktokDesc);
            tiktokDesc = PlaceholderAPI.setPlaceholders(player, tiktokDesc);

            // This index is 8 ^ 2 ^ (0x4a ^ 0x44), which is 0x0a ^ 0x0e = 4.
            String youtube = config.getString(constantStrings[constantInts[4]]);
            // Since + binds tighter than ^, this index is (110+140-101+33) ^ (24+142-101+114) =
            // 182 ^ 179 = 5.
            String youtubeLink = config.getString(constantStrings[constantInts[5]]);
            String youtubeDesc = config.getString(constantStrings[constantInts[6]]);
            youtube = Msg.color(youtube);
            youtubeDesc = Msg.color(youtubeDesc);
            youtubeDesc = PlaceholderAPI.setPlaceholders(player, youtubeDesc);

            String fb = config.getString(constantStrings[constantInts[7]]);
            String fbLink = config.getString(constantStrings[constantInts[8]]);
            String fbDesc = config.getString(constantStrings[constantInts[9]]);
            fb = Msg.color(fb);
            fbDesc = Msg.color(fbDesc);
            fbDesc = PlaceholderAPI.setPlaceholders(player, fbDesc);

            String twitter = config.getString(constantStrings[constantInts[10]]);
            String twitterLink = config.getString(constantStrings[constantInts[11]]);
            String twitterDesc = config.getString(constantStrings[constantInts[12]]);
            twitter = Msg.color(twitter);
            twitterDesc = Msg.color(twitterDesc);
            twitterDesc = PlaceholderAPI.setPlaceholders(player, twitterDesc);


            TextComponent tiktokComponent = new TextComponent(tiktok);
            // OPEN_URL passes the link string to the client unchanged. ComponentBuilder.create()
            // turns the description into the component array that SHOW_TEXT takes.
            tiktokComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, tiktokLink));
            tiktokComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(tiktokDesc).create()));

            TextComponent youtubeComponent = new TextComponent(youtube);
            youtubeComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, youtubeLink));
            youtubeComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(youtubeDesc).create()));

            TextComponent fbComponent = new TextComponent(fb);
            fbComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, fbLink));
            fbComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(fbDesc).create()));

            TextComponent twitterComponent = new TextComponent(twitter);
            twitterComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, twitterLink));
            twitterComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(twitterDesc).create()));

            //Add the other links to the TikTok component
            tiktokComponent.addExtra(youtubeComponent);
            tiktokComponent.addExtra(fbComponent);
            tiktokComponent.addExtra(twitterComponent);

            // The whole component tree goes to the joining player only, as a single chat message.
            player.spigot().sendMessage(tiktokComponent);
        }
    }

    private static String[] constantStrings;
    private static int[] constantInts;

    private static void initStringConstants() {
        // Because & binds tighter than ^, 0x1a & ~0x1a is 0, leaving 0x7e ^ 0x73 = 13 slots, which
        // covers indices 0 to 12.
        constantStrings = new String[constantInts[13]];
        constantStrings[constantInts[0]] = decryptDesString("", "");
        constantStrings[constantInts[1]] = xorDecodeString("", "");
        constantStrings[constantInts[2]] = decryptWithDigestKey("", "");
        constantStrings[constantInts[3]] = decryptDesString("", "");
        constantStrings[constantInts[4]] = xorDecodeString("", "");
        constantStrings[constantInts[5]] = decryptDesString("", "");
        constantStrings[constantInts[6]] = decryptDesString("", "");
        constantStrings[constantInts[7]] = decryptWithDigestKey("", "");
        constantStrings[constantInts[8]] = decryptDesString("", "");
        constantStrings[constantInts[9]] = xorDecodeString("", "");
        constantStrings[constantInts[10]] = xorDecodeString("", "");
        constantStrings[constantInts[11]] = xorDecodeString("", "");
        constantStrings[constantInts[12]] = decryptWithDigestKey("", "");
    }

    private static void initIntConstants(){
        // Fourteen slots. Slot 2 is 2, the Cipher.DECRYPT_MODE value the cipher helpers pass to
        // init. Slot 8 is 0x30 ^ 0x38 = 8, the DES key length. Slot 13 only sizes the string
        // array.
        constantInts = new int[14];
        constantInts[0] = (0xdf ^ 0x9f) & ~(0x7e ^ 0x3e);
        constantInts[1] = " ".length();
        constantInts[2] = "  ".length();
        constantInts[3] = "   ".length();
        constantInts[4] = 8 ^ 2 ^ (0x4a ^ 0x44);
        constantInts[5] = 110 + 140 - 101 + 33 ^ 24 + 142 - 101 + 114;
        constantInts[6] = 0x95 ^ 0x93;
        constantInts[7] = 0xbd ^ 0xba;
        constantInts[8] = 0x13 ^ 0x23 ^ (0x22 ^ 0x1a);
        constantInts[9] = 0x2e ^ 0x39 ^ (0x48 ^ 0x56);
        constantInts[10] = 0x30 ^ 0x3a;
        constantInts[11] = 0x73 ^ 0x75 ^ (0x87 ^ 0x8a);
        constantInts[12] = 0x17 ^ 0x1b;
        constantInts[13] = 0x7e ^ 0x73 ^ (0x8f ^ 0x95) & ~(0x40 ^ 0x5a);
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecodeString(String encrypted, String key) {
        String decoded =
                new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder value = new StringBuilder();
        char[] chars = key.toCharArray();
        int counter = 0;
        // Decoded chars cycle through the key by counter % key length, so the output has exactly
        // as many chars as the decoded text.
        for (char c : decoded.toCharArray())
            value.append((char) (c ^ chars[counter++ % chars.length]));
        return String.valueOf(value);
    }

    private static String decryptWithDigestKey(String data, String key) {
        try {
            // The one string s names both the digest and the cipher, and the full digest becomes
            // the key. An exception in hashing, key setup, Base64 decoding or decryption is
            // printed and yields null.
            String s = "";
            SecretKeySpec sks = new SecretKeySpec(
                    MessageDigest.getInstance(s)
                            .digest(key.getBytes(StandardCharsets.UTF_8)), ""
            );

            Cipher cipher = Cipher.getInstance(s);
            cipher.init(constantInts[2], sks);
            String decrypted =
                    new String(cipher.doFinal(Base64.getDecoder()
                            .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            String result = decrypted;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // DES key is the first 8 bytes of the key's digest
    private static String decryptDesString(String encrypted, String key) {
        try {
            String algorithm = "";
            SecretKeySpec sks =
                    new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(algorithm)
                            .digest(key.getBytes(StandardCharsets.UTF_8)), constantInts[8]), "DES");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constantInts[2], sks);
            String s = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            String result = s;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    static {
        // initStringConstants needs constantInts for its array size and indices, and the cipher
        // helpers read constantInts[2] and [8] while it runs.
        initIntConstants();
        initStringConstants();
    }

}
