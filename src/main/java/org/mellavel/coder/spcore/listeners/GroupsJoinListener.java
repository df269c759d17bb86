/*
 * Replaces the server's join message with a per-group message read from the plugin configuration,
 * and can play a sound to every online player when a joining player holds a given permission. The
 * static block fills an index table first, then a table of config paths and a permission node
 * decoded through three helpers. The constructor reads that table once to fix the sound, volume
 * and pitch. onJoinGroup reads it on every join, pushing the chosen text through two placeholder
 * passes and colour translation before setting it on the event.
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
import org.bukkit.event.player.PlayerJoinEvent;

public class GroupsJoinListener implements Listener {

    /**
     * Kept so the handler can read the live configuration and look up the player's primary group
     * on each join.
     */
    private final SPCore spc;
    /**
     * Resolved once in the constructor, so later config changes do not alter it until a new
     * listener is built.
     */
    private final Sound sound;
    private final int vol;
    private final int pitch;
    /**
     * Static and shared by every instance; each slot is addressed through constants rather than a
     * literal index.
     */
    private static String[] keys;
    /**
     * Index table that must be filled before keys, because initKeys and the helpers all index
     * through it.
     */
    private static int[] constants;

    static {
        // Order matters: initKeys sizes and addresses its array through constants, so swapping
        // these calls would hit a null array.
        GroupsJoinListener.initConstants();
        GroupsJoinListener.initKeys();
    }

    private Sound getSound() {
        return this.sound;
    }

    public GroupsJoinListener(final SPCore spc) {
        // matchXSound yields an empty Optional when the configured name matches no known sound,
        // which selects the UI_BUTTON_CLICK fallback below.
        final Optional<XSound> configuredSound = XSound.matchXSound(
                spc.getConfig().getString(GroupsJoinListener.keys[GroupsJoinListener.constants[0]]));
        if (configuredSound.isPresent()) {
            this.sound = configuredSound.get().parseSound();
        } else {
            this.sound = XSound.UI_BUTTON_CLICK.parseSound();
        }
        // Bukkit's getInt returns 0 when the path is absent, so a missing volume or pitch becomes
        // 0 rather than an error.
        this.vol = spc.getConfig().getInt(GroupsJoinListener.keys[GroupsJoinListener.constants[1]]);
        this.pitch = spc.getConfig().getInt(GroupsJoinListener.keys[GroupsJoinListener.constants[2]]);
        this.spc = spc;
    }

    private int getVol() {
        return this.vol;
    }

    /**
     * The array holds constants[11] slots, and slots constants[0] through constants[10] are
     * filled. Each slot comes from one of three decoding helpers.
     */
    private static void initKeys() {
        GroupsJoinListener.keys = new String[GroupsJoinListener.constants[11]];
        GroupsJoinListener.keys[GroupsJoinListener.constants[0]] = decryptWithEmptyKey("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[1]] = decryptWithDigestKey("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[2]] = decryptWithDigestKey("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[3]] = decryptWithEmptyKey("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[4]] = xorDecode("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[5]] = xorDecode("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[6]] = xorDecode("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[7]] = xorDecode("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[8]] = xorDecode("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[9]] = decryptWithEmptyKey("", "");
        GroupsJoinListener.keys[GroupsJoinListener.constants[10]] = xorDecode("", "");
    }

    // Decrypts a Base64 DES payload with a key derived from a digest of the password
    private static String decryptWithDigestKey(final String encoded, final String password) {
        // The digest is cut or zero-padded to constants[8] bytes by Arrays.copyOf, because DES
        // needs a key of exactly that length.
        try {
            final SecretKeySpec[] keySpecs = {new SecretKeySpec(
                    Arrays.copyOf(
                            MessageDigest
                                    .getInstance("")
                                    .digest(password.getBytes(StandardCharsets.UTF_8)),
                            (int) GroupsJoinListener.constants[8]
                    ),
                    "DES"
            )};
            final Cipher[] ciphers = {Cipher.getInstance("DES")};
            ciphers[GroupsJoinListener.constants[0]].init((int) GroupsJoinListener.constants[2], keySpecs[GroupsJoinListener.constants[0]]);
            return new String(ciphers[GroupsJoinListener.constants[0]].doFinal(
                    Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception e) {
            // Any failure is printed and turned into null, so class loading continues and the
            // affected key slot simply holds null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each listener hears the sound at their own location; the int volume and pitch widen to the
     * float parameters of playSound.
     */
    private void playSound(final Player player) {
        player.playSound(player.getLocation(), this.getSound(), this.getVol(), this.getPitch());
    }

    /**
     * Same flow as decryptWithDigestKey, except the whole digest is used as the key with no
     * truncation.
     */
    private static String decryptWithEmptyKey(final String encoded, final String password) {
        try {
            final SecretKeySpec[] keySpecs = {new SecretKeySpec(MessageDigest
                    .getInstance("")
                    .digest(password.getBytes(StandardCharsets.UTF_8)), "")};
            final Cipher[] ciphers = {Cipher.getInstance("")};
            ciphers[GroupsJoinListener.constants[0]].init((int) GroupsJoinListener.constants[2], keySpecs[GroupsJoinListener.constants[0]]);
            return new String(ciphers[GroupsJoinListener.constants[0]].doFinal(
                    Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @EventHandler
    public void onJoinGroup(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        FileConfiguration cfg = spc.getConfig();
        // When this flag is false, the else branch sets the join message to null, which hides the
        // default message entirely.
        if (cfg.getBoolean(keys[constants[3]])) {
            // Group name comes from the plugin's permission handler and is appended to config
            // paths below, so each group can have its own section.
            String group = spc.permission.getPrimaryGroup(player);
            String joinmsg = keys[constants[4]];

            // If a section exists for this group, its message is read from prefix + group +
            // suffix; for a group "vip" that is keys[constants[6]] + "vip" + keys[constants[7]].
            // Otherwise the shared default path is used.
            if (cfg
                    .getConfigurationSection(keys[constants[5]] + group) != null) {
                joinmsg = cfg
                        .getString(keys[constants[6]] + group + keys[constants[7]]);
            } else {

                joinmsg = cfg
                        .getString(keys[constants[8]]);
            }
            // Plugin placeholders run first, then PlaceholderAPI, then colour codes, so any colour
            // codes that placeholders insert are translated too.
            joinmsg = StringUtil.setPlaceholders(joinmsg, player);
            joinmsg = PlaceholderAPI.setPlaceholders(player, joinmsg);
            joinmsg = Msg.color(joinmsg);

            // Sound needs both the config flag and the joining player's permission; every player
            // in getOnlinePlayers then hears it.
            if (cfg.getBoolean(keys[constants[9]])) {
                if (player.hasPermission(keys[constants[10]])) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        this.playSound(online);
                    }
                }
            }
            e.setJoinMessage(joinmsg);
        } else {
            e.setJoinMessage(null);
        }

    }

    private int getPitch() {
        return this.pitch;
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecode(String encodedString, final String key) {
        // Input is Base64-decoded to UTF-8 text first, then each char is XORed with the key char
        // at keyIndex modulo the key length. For a two-char key "ab", characters 0, 1 and 2 use a,
        // b and a.
        encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = GroupsJoinListener.constants[0];
        for (final char c : encodedString.toCharArray()) {
            sb.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
        }
        return String.valueOf(sb);
    }

    /**
     * Twelve slots are allocated; slot 11 sizes the keys array, leaving indices 0 to 10 for keys.
     * Slots 1 to 3 come from string lengths.
     */
    private static void initConstants() {
        (GroupsJoinListener.constants = new int[12])[0] = ("  ".length() | (0xF ^ 0x24)) & ~(0xCB ^ 0xA0);
        GroupsJoinListener.constants[1] = " ".length();
        GroupsJoinListener.constants[2] = "  ".length();
        GroupsJoinListener.constants[3] = "   ".length();
        GroupsJoinListener.constants[4] = (0x1F ^ 0x1A) & ~(0xBE ^ 0xB5);
        GroupsJoinListener.constants[5] = 5;
        GroupsJoinListener.constants[6] = 6;
        GroupsJoinListener.constants[7] = 7;
        GroupsJoinListener.constants[8] = 8;
        GroupsJoinListener.constants[9] = 9;
        GroupsJoinListener.constants[10] = 10;
        GroupsJoinListener.constants[11] = 11;
    }

}
