/*
 * Handles a player command that records the sender's current block position, facing and world name
 * into the plugin's data configuration and saves it to a file in the plugin folder. Every config
 * path, message key, permission and file name is looked up in the static strings table. The static
 * initializer fills that table through the three private decoders, at indices held in ints. The
 * constructor reads the sounds, volume and pitch from config once. onCommand then gates the save
 * behind a player check, a permission-or-op check and a per-player cooldown; each refusal sends a
 * colored language message and, if enabled, a sound.
 */
package org.mellavel.coder.spcore.commands;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import com.cryptomorin.xseries.XSound;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class SetupCommand implements CommandExecutor {

    /**
     * Played on a permission refusal; it is fixed at construction, so a config change only takes
     * effect in a newly built instance.
     */
    private final Sound sound;
    private final SPCore plugin;
    /**
     * Read as an int from config and widened to float when passed to playSound.
     */
    private final int vol;
    /**
     * Played when the sender is still on cooldown.
     */
    private final Sound cooldownSound;
    private final int pitch;

    public SetupCommand(SPCore plugin) {

        Optional<XSound> configuredSound = XSound
                .matchXSound(plugin.getConfig()
                        .getString(strings[ints[0]]));

        Optional<XSound> configuredCooldownSound = XSound
                .matchXSound(plugin.getConfig()
                        .getString(strings[ints[1]]));

        // Both sounds fall back together: if either config value fails to match a known XSound,
        // the valid one is discarded too and both defaults are used.
        if (!configuredSound.isPresent() || !configuredCooldownSound.isPresent()) {
            this.sound = XSound.ENTITY_ITEM_BREAK.parseSound();
            this.cooldownSound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
        } else {
            this.sound = configuredSound.get()
                    .parseSound();
            this.cooldownSound = configuredCooldownSound.get()
                    .parseSound();
        }

        // getInt yields 0 for a missing path, which would play both sounds at zero volume.
        this.vol = plugin.getConfig()
                .getInt(strings[ints[2]]);

        this.pitch = plugin.getConfig()
                .getInt(strings[ints[3]]);

        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label,
                             String[] args) {

        FileConfiguration config = this.plugin.getConfig();
        FileConfiguration lang = this.plugin.getLang();
        FileConfiguration data = this.plugin.getData();

        if (commandSender instanceof Player) {
            Player player = (Player) commandSender;

            if (!player.hasPermission(SetupCommand.strings[ints[4]]) &&
                    !player.isOp()) {
                String message = lang.getString(strings[ints[17]]);
                // The placeholder taken from one strings entry is replaced with another strings
                // entry before the text is colored.
                message = message
                        .replace(strings[ints[18]], strings[ints[19]]);

                if (config.getBoolean(strings[ints[20]])) {
                    playSound(player);
                }

                player
                        .sendMessage(Msg.color(message));

                return ints[0] != 0;
            }

            // Cooldowns are keyed by the player's UUID as a string, the same key that setCooldown
            // uses below.
            if (this.plugin.getCooldownsCMD()
                    .hasCooldown(player.getUniqueId()
                            .toString())) {
                String cooldownMessage = lang.getString(strings[ints[5]]);
                // The placeholder is filled with whatever getCooldown returns for this player,
                // converted through String.valueOf.
                cooldownMessage = cooldownMessage
                        .replace(strings[ints[6]], String.valueOf(this.plugin.getCooldownsCMD()
                                .getCooldown(player.getUniqueId()
                                        .toString())));

                if (config.getBoolean(strings[ints[7]])) {
                    playCooldownSound(player);
                }

                player
                        .sendMessage(Msg.color(cooldownMessage));

                // ints[1] is 1, so this returns true and Bukkit prints no usage text.
                return ints[1] != 0;
            }
            // The cooldown starts before the file write, so a failed save still leaves the player
            // on cooldown.
            this.plugin.getCooldownsCMD()
                    .setCooldown(player.getUniqueId()
                            .toString());

            Location location = player
                    .getLocation();

            // Coordinates are stored as block integers, so the position inside the block is
            // dropped; yaw and pitch are kept as floats.
            data
                    .set(strings[ints[8]],
                            location
                                    .getBlockX());

            data
                    .set(strings[ints[9]],
                            location
                                    .getBlockY());

            data
                    .set(strings[ints[10]],
                            location
                                    .getBlockZ());

            data
                    .set(strings[ints[11]],
                            location
                                    .getYaw());

            data
                    .set(strings[ints[12]],
                            location
                                    .getPitch());

            // Only the world's name is saved, so reading the spot back needs that world to be
            // loaded under the same name.
            data
                    .set(strings[ints[13]],
                            location
                                    .getWorld().getName());

            // All the keys set above are written in one save; the data configuration in memory
            // keeps the new values even when the write fails.
            try {
                data
                        .save(new File(this.plugin.getDataFolder(),
                                strings[ints[14]]));
            } catch (IOException e) {
                // On failure the player sees an error message and the stack trace goes to the
                // console.
                player
                        .sendMessage(Msg.color(lang.getString(strings[ints[15]])));

                e
                        .printStackTrace();

                return ints[1] != 0;
            }

            player
                    .sendMessage(Msg.color(lang.getString(strings[ints[16]])));

            return ints[1] != 0;
        }

        // Reached only by non-player senders such as the console, which have no location to
        // record.
        commandSender
                .sendMessage(Msg.color(lang.getString(strings[ints[21]])));

        return ints[0] != 0;
    }

    private Sound getSound() {
        return this.sound;
    }

    /**
     * Sent through the player, so only that player hears it, at the player's own location.
     */
    private void playCooldownSound(Player player) {
        player.playSound(
                player.getLocation(),
                getCooldownSound(),
                getVol(),
                getPitch());
    }

    private void playSound(Player player) {
        player.playSound(
                player.getLocation(),
                getSound(),
                getVol(),
                getPitch());
    }

    private Sound getCooldownSound() {
        return this.cooldownSound;
    }

    private int getVol() {
        return this.vol;
    }

    private int getPitch() {
        return this.pitch;
    }

    // Decrypts a Base64 string with a key derived from the digest of the given key
    private static String decryptDefault(String data, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // ints[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(ints[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Any failure, such as a bad key, bad padding or bad Base64 input, is printed and the
            // method falls through to return null.
            ex.printStackTrace();
        }
        return null;
    }

    // Decrypts a Base64 string with DES, using the truncated digest of the given key
    private static String decryptDes(String data, String key) {
        try {
            // Arrays.copyOf truncates or zero-pads the digest to ints[8] bytes before it is used
            // as the DES key.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // On failure the trace is printed and null is returned, so a table slot built from
            // this may be null.
            ex.printStackTrace();
        }
        return null;
    }

    // Decodes a Base64 string and XORs it with the repeated key
    private static String xorDecode(String data, String key) {
        // The Base64 bytes are first turned into a UTF-8 string, so the XOR works on chars rather
        // than raw bytes.
        data = new String(Base64.getDecoder()
                .decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = key.toCharArray();
        int keyIndex = ints[0];
        for (char c : data.toCharArray()) {
            // keyIndex modulo the key length cycles through the key; with a 3-char key, successive
            // data chars use key chars 0, 1, 2, 0, 1 and so on, counting from the starting index.
            stringBuilder.append((char) (c ^ chars[keyIndex % chars.length]));
            keyIndex++;
        }
        return String.valueOf(stringBuilder);
    }

    /**
     * Index table shared by every lookup in this class, including the decoders; it must be filled
     * before strings.
     */
    private static int[] ints;
    private static String[] strings;

    static {
        // initInts must run first because initStrings sizes its array by ints[22] and the decoders
        // read ints as well.
        initInts();
        initStrings();
    }

    private static void initInts() {
        // Holds 23 entries; entries 1 to 3 are the plain lengths 1, 2 and 3.
        ints = new int[23];
        ints[0] = (5 + 32 - -77 + 59 ^ 27 + 140 - 45 + 37) & (31 + 152 - 165 + 144 ^ 86 + 123 - 163 + 98 ^ -" ".length());
        ints[1] = " ".length();
        ints[2] = "  ".length();
        ints[3] = "   ".length();
        ints[4] = 0x10 ^ 0x14;
        ints[5] = 0x42 ^ 0x31 ^ (0xC5 ^ 0xB3);
        ints[6] = 0x11 ^ 0xA ^ (0x38 ^ 0x25);
        ints[7] = 59 + 87 - -25 + 26 ^ 127 + 164 - 214 + 117;
        ints[8] = 0x28 ^ 0x4E ^ (5 ^ 0x6B);
        ints[9] = 0x33 ^ 0x3A;
        ints[10] = 0x44 ^ 0x3D ^ (0x56 ^ 0x25);
        ints[11] = 0xA8 ^ 0xB5 ^ (9 ^ 0x1F);
        ints[12] = 0xC9 ^ 0xC5;
        ints[13] = 0xA7 ^ 0xAA;
        ints[14] = 0x8A ^ 0x84;
        ints[15] = 0xB2 ^ 0xBD;
        ints[16] = 164 + 56 - 130 + 93 ^ 92 + 3 - 8 + 80;
        ints[17] = 0x21 ^ 0x30;
        ints[18] = 0xD ^ 0x76 ^ (0xE3 ^ 0x8A);
        ints[19] = 0x5F ^ 0x4C;
        ints[20] = 0x6F ^ 0x7B;
        ints[21] = 39 + 117 - 50 + 52 ^ 92 + 78 - 67 + 36;
        ints[22] = 0xD ^ 0x2B ^ (0xF ^ 0x3F);
    }

    private static void initStrings() {
        // The array length comes from ints[22]; each slot is filled by one of the three decoders,
        // and a decoder that fails leaves its slot null.
        strings = new String[ints[22]];
        strings[ints[0]] = decryptDes("", "");
        strings[ints[1]] = decryptDefault("", "");
        strings[ints[2]] = xorDecode("", "");
        strings[ints[3]] = decryptDefault("", "");
        strings[ints[4]] = decryptDes("", "");
        strings[ints[5]] = decryptDes("", "");
        strings[ints[6]] = decryptDes("", "");
        strings[ints[7]] = decryptDes("", "");
        strings[ints[8]] = decryptDes("", "");
        strings[ints[9]] = xorDecode("", "");
        strings[ints[10]] = decryptDes("", "");
        strings[ints[11]] = decryptDefault("", "");
        strings[ints[12]] = decryptDefault("", "");
        strings[ints[13]] = decryptDes("", "");
        strings[ints[14]] = decryptDefault("", "");
        strings[ints[15]] = xorDecode("", "");
        strings[ints[16]] = decryptDes("", "");
        strings[ints[17]] = xorDecode("", "");
        strings[ints[18]] = decryptDes("", "");
        strings[ints[19]] = xorDecode("", "");
        strings[ints[20]] = xorDecode("", "");
        strings[ints[21]] = xorDecode("", "");
    }
}
