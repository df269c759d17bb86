/*
 * Replaces the server's quit message with a per-group message from the plugin configuration, and
 * can play a sound to all online players when the leaving player has a permission or is an
 * operator. A static block near the middle first fills an index table, then a table of config
 * paths and a permission node decoded through three helpers. The constructor reads sound, volume
 * and pitch from that table once. onQuitGroup reads it on every quit, picking a group-specific or
 * default message, resolving placeholders and colours, then setting it on the event.
 */
package org.mellavel.coder.spcore.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.utility.StringUtil;
import com.cryptomorin.xseries.XSound;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class GroupsQuitListener implements Listener {
    private final int pitch;
    /**
     * Index table shared by every instance. It must exist before keys is filled, since both the
     * array size and the slot indices come from it.
     */
    private static int[] constants;
    private final Sound sound;
    private final SPCore spc;
    /**
     * Static table of config paths and a permission node, filled once when the class loads.
     */
    private static String[] keys;
    private final int vol;


    private Sound getSound() {
        return sound;
    }

    /**
     * Each player hears the sound at their own location; the int volume and pitch are widened to
     * the float parameters of playSound.
     */
    private void playSound(final Player player) {
        player.playSound(player.getLocation(), getSound(), getVol(), getPitch());
    }

    // Decrypts a Base64 DES payload with a key derived from a digest of the password
    private static String decryptWithDigestKey(final String encoded, final String password) {
        try {
            // Arrays.copyOf cuts or zero-pads the digest to constants[8] bytes, the key length DES
            // requires.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    Arrays.copyOf(
                            MessageDigest
                                    .getInstance("")
                                    .digest(password.getBytes(StandardCharsets.UTF_8)),
                            constants[8]
                    ),
                    "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(
                    Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Follows decryptWithDigestKey, but passes the full digest as key material without truncating
     * it.
     */
    private static String decryptWithEmptyKey(final String encoded, final String password) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest
                            .getInstance("")
                            .digest(password.getBytes(StandardCharsets.UTF_8)),
                    "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[2], secretKeySpec);
            return new String(cipher.doFinal(
                    Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Used as the loop test in xorDecode.
     */
    private static boolean isLessThan(final int left, final int right) {
        return left < right;
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecode(final String encoded, final String key) {
        // Text is Base64-decoded as UTF-8, then each char is XORed with key char keyIndex modulo
        // key length. With a three-char key, positions 0, 3 and 6 share the first key char.
        final String decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        final char[] decodedChars = decoded.toCharArray();
        final int length = decodedChars.length;
        int j = constants[0];
        while (isLessThan(j, length)) {
            sb.append((char) (decodedChars[j] ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++j;
        }
        return String.valueOf(sb);
    }

    /**
     * Allocates constants[11] slots and fills indices constants[0] to constants[10], each from one
     * of the decoding helpers.
     */
    private static void initKeys() {
        (GroupsQuitListener.keys = new String[constants[11]])[constants[0]] = xorDecode("", "");
        GroupsQuitListener.keys[constants[1]] = decryptWithDigestKey("", "");
        GroupsQuitListener.keys[constants[2]] = xorDecode("", "");
        GroupsQuitListener.keys[constants[3]] = xorDecode("", "");
        GroupsQuitListener.keys[constants[4]] = xorDecode("", "");
        GroupsQuitListener.keys[constants[5]] = decryptWithEmptyKey("", "");
        GroupsQuitListener.keys[constants[6]] = decryptWithEmptyKey("", "");
        GroupsQuitListener.keys[constants[7]] = decryptWithDigestKey("", "");
        GroupsQuitListener.keys[constants[8]] = decryptWithDigestKey("", "");
        GroupsQuitListener.keys[constants[9]] = xorDecode("", "");
        GroupsQuitListener.keys[constants[10]] = xorDecode("", "");
    }

    static {
        // Static initialisers run in source order, and these fields have no initialisers, so this
        // block alone sets them; constants must come first because initKeys indexes through it.
        initConstants();
        initKeys();
    }

    /**
     * Twelve slots, mostly literal indices; slot 11 sets the size of the keys array.
     */
    private static void initConstants() {
        (constants = new int[12])[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 3;
        constants[4] = (22 ^ 18);
        constants[5] = 5;
        constants[6] = 6;
        constants[7] = 7;
        constants[8] = 8;
        constants[9] = 9;
        constants[10] = 10;
        constants[11] = 11;
    }

    public GroupsQuitListener(final SPCore spc) {
        // An empty Optional, when the configured name matches no known sound, falls back to
        // UI_BUTTON_CLICK.
        final Optional<XSound> configuredSound = XSound.matchXSound(
                spc.getConfig().getString(GroupsQuitListener.keys[GroupsQuitListener.constants[0]]));
        if (configuredSound.isPresent()) {
            this.sound = configuredSound.get().parseSound();
        } else {
            this.sound = XSound.UI_BUTTON_CLICK.parseSound();
        }
        // getInt gives 0 for a missing path, so absent volume or pitch settings play the sound at
        // 0.
        this.vol = spc.getConfig().getInt(GroupsQuitListener.keys[GroupsQuitListener.constants[1]]);
        this.pitch = spc.getConfig().getInt(GroupsQuitListener.keys[GroupsQuitListener.constants[2]]);
        this.spc = spc;
    }

    private int getPitch() {
        return this.pitch;
    }

    private int getVol() {
        return this.vol;
    }

    @EventHandler
    public void onQuitGroup(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        FileConfiguration cfg = spc.getConfig();
        // With the flag off, the quit message is set to null, suppressing the default message.
        if (cfg.getBoolean(keys[constants[3]])) {
            String group = spc.permission.getPrimaryGroup(player);
            String quitmsg = keys[constants[4]];
            // A group section, if present, supplies the message at prefix + group + suffix; for
            // group "admin" that is keys[constants[6]] + "admin" + keys[constants[7]]. Any other
            // group uses the shared default path.
            if (cfg
                    .getConfigurationSection(keys[constants[5]] + group) != null) {
                quitmsg = cfg
                        .getString(keys[constants[6]] + group + keys[constants[7]]);
            } else {
                quitmsg = cfg
                        .getString(keys[constants[8]]);
            }
            // Plugin placeholders, then PlaceholderAPI, then colour translation, so colour codes
            // produced by placeholders are also translated.
            quitmsg = StringUtil.setPlaceholders(quitmsg, player);
            quitmsg = PlaceholderAPI.setPlaceholders(player, quitmsg);
            quitmsg = Msg.color(quitmsg);
            // Unlike the join handler, operators trigger the sound even without the permission
            // node, provided the config flag is on.
            if (cfg.getBoolean(keys[constants[9]])
                    && (player.hasPermission(keys[constants[10]])
                    || player.isOp())) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    this.playSound(online);
                }
            }
            e.setQuitMessage(quitmsg);
        } else {
            e.setQuitMessage(null);
        }
    }

}
