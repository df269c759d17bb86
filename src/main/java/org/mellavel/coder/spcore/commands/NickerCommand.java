/*
 * Handles a player command that sets or clears a nickname. It checks that the sender is a player
 * with a permission or operator status, rejects names already used as an online player's display
 * name, and enforces a per-player cooldown. It then updates both the display name and the
 * player-list name. All config, language and permission keys come from the STRINGS table, which
 * the static block fills with three private decoders before any instance exists. The constructor
 * reads the sounds, volume and pitch once, so config changes reach only new instances.
 */
package org.mellavel.coder.spcore.commands;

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
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class NickerCommand implements CommandExecutor {
    // Config, language and permission keys, decoded when the class loads.
    private static final String[] STRINGS = new String[21];

    /**
     * Played to a player who lacks permission, when the matching config flag is on.
     */
    private final Sound sound;
    /**
     * Played when a rename is refused because the cooldown is still running.
     */
    private final Sound cooldownSound;
    private final SPCore spc;
    /**
     * Volume and pitch are read as whole numbers and widened to float when passed to playSound.
     */
    private final int vol;
    private final int pitch;

    static {
        STRINGS[0] = decryptDes("", "");
        STRINGS[1] = decryptDes("", "");
        STRINGS[2] = decodeXor("", "");
        STRINGS[3] = decryptWithDigestKey("", "");
        STRINGS[4] = decodeXor("", "");
        STRINGS[5] = decryptDes("", "");
        STRINGS[6] = decryptDes("", "");
        STRINGS[7] = decodeXor("", "");
        STRINGS[8] = decodeXor("", "");
        STRINGS[9] = decryptWithDigestKey("", "");
        STRINGS[10] = decodeXor("", "");
        STRINGS[11] = decodeXor("", "");
        STRINGS[12] = decryptWithDigestKey("", "");
        STRINGS[13] = decodeXor("", "");
        STRINGS[14] = decryptWithDigestKey("", "");
        STRINGS[15] = decryptDes("", "");
        STRINGS[16] = decodeXor("", "");
        STRINGS[17] = decryptWithDigestKey("", "");
        STRINGS[18] = decryptWithDigestKey("", "");
        STRINGS[19] = decryptWithDigestKey("", "");
        STRINGS[20] = decryptWithDigestKey("", "");
    }

    public NickerCommand(SPCore plugin) {
        Optional<XSound> configuredSound = XSound.matchXSound(plugin.getConfig().getString(STRINGS[0]));
        Optional<XSound> configuredCooldownSound = XSound.matchXSound(plugin.getConfig().getString(STRINGS[1]));

        // Both sounds are replaced together, so one valid configured sound is dropped if the other
        // name does not match.
        if (!configuredSound.isPresent() || !configuredCooldownSound.isPresent()) {
            this.sound = XSound.ENTITY_ITEM_BREAK.parseSound();
            this.cooldownSound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
        } else {
            this.sound = configuredSound.get().parseSound();
            this.cooldownSound = configuredCooldownSound.get().parseSound();
        }

        // getInt yields 0 when the key is absent.
        this.vol = plugin.getConfig().getInt(STRINGS[2]);
        this.pitch = plugin.getConfig().getInt(STRINGS[3]);
        this.spc = plugin;
    }

    /**
     * Hashes the key text and uses the full digest as key bytes, then Base64-decodes the input,
     * decrypts it and reads the result as UTF-8. Any failure prints the stack trace and returns
     * null, which leaves a null entry in STRINGS.
     */
    private static String decryptWithDigestKey(String encoded, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            // DES needs an 8-byte key, so the digest is cut to its first 8 bytes.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the two cipher decoders, this one catches nothing, so malformed Base64 escapes the
     * static initializer and stops the class from loading.
     */
    private static String decodeXor(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        for (char c : encoded.toCharArray()) {
            // The key repeats cyclically: with a 3-character key, the fifth character (index 4)
            // uses key index 4 % 3 = 1.
            builder.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(builder);
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        FileConfiguration config = this.spc.getConfig();
        FileConfiguration lang = this.spc.getLang();

        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Operators pass even without the permission.
            if (!player.hasPermission(STRINGS[4]) && !player.isOp()) {
                String message = lang.getString(STRINGS[16]);
                message = message.replace(STRINGS[17], STRINGS[18]);
                if (config.getBoolean(STRINGS[19])) {
                    playSound(player);
                }
                player.sendMessage(Msg.color(message));
                // Returning false makes the server also show the command's usage text.
                return false;
            }

            if (args.length == 0) {
                player.sendMessage(Msg.color(lang.getString(STRINGS[5])));

                return true;
            }

            String name = args[0];

            // Exact, case-sensitive match against every online display name, including the
            // sender's own. So a player whose display name is still "Alex" cannot type "Alex" to
            // reset it.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getDisplayName().equals(name)) {
                    player.sendMessage(Msg.color(lang.getString(STRINGS[6])));
                    return true;
                }
            }

                // Example: Alex, nicknamed "Wolf", types "alex". No display name equals "alex",
                // but it matches the real name ignoring case, so the reset branch below runs. Any
                // other text becomes the new nickname.
                if (!args[0].equalsIgnoreCase(player.getName())) {
                    // Cooldowns are keyed by the UUID string, so renaming does not clear them.
                    if (this.spc.getCooldownsCMD().hasCooldown(player.getUniqueId().toString())) {
                        String cooldownMessage = lang.getString(STRINGS[7]);
                        cooldownMessage = cooldownMessage.replace(STRINGS[8], String.valueOf(this.spc.getCooldownsCMD().getCooldown(player.getUniqueId().toString())));

                        if (config.getBoolean(STRINGS[9])) {
                            playCooldownSound(player);
                        }
                        player.sendMessage(Msg.color(cooldownMessage));
                        return true;
                    }

                    // The cooldown starts before the rename, so each successful change counts
                    // toward it.
                    this.spc.getCooldownsCMD().setCooldown(player.getUniqueId().toString());
                    player.setDisplayName(name);
                    player.setPlayerListName(
                            name);
                    String message = lang.getString(STRINGS[10]);
                    message = message.replace(STRINGS[11], name);
                    player.sendMessage(Msg.color(message));
                    return true;
                }
                // This is the complement of the check above, so one of the two branches returns.
                if (args[0].equalsIgnoreCase(player.getName())) {
                    if (this.spc.getCooldownsCMD().hasCooldown(player.getUniqueId().toString())) {
                        String cooldownMessage = lang.getString(STRINGS[12]);
                        cooldownMessage = cooldownMessage.replace(STRINGS[13], String.valueOf(this.spc.getCooldownsCMD().getCooldown(player.getUniqueId().toString())));

                        if (config.getBoolean(STRINGS[14])) {
                            playCooldownSound(player);
                        }
                        player.sendMessage(Msg.color(cooldownMessage));
                        return true;
                    }
                    this.spc.getCooldownsCMD().setCooldown(player.getUniqueId().toString());
                    // Restores the account name in both the chat display name and the tab list.
                    player.setDisplayName(player.getName());
                    player.setPlayerListName(
                            player.getName());
                    player.sendMessage(Msg.color(lang.getString(STRINGS[15])));
                    return true;
                }

            return false;
        }
        // Non-player senders, such as the console, only receive a message.
        sender.sendMessage(Msg.color(lang.getString(STRINGS[20])));

        return false;
    }

    /**
     * Plays at the player's own location with the configured volume and pitch.
     */
    private void playSound(Player player) {
        player.playSound(player.getLocation(), getSound(), getVol(), getPitch());
    }

    private Sound getSound() {
        return this.sound;
    }

    private int getPitch() {
        return this.pitch;
    }

    private void playCooldownSound(Player player) {
        player.playSound(player.getLocation(), getCooldownSound(), getVol(), getPitch());
    }

    private Sound getCooldownSound() {
        return this.cooldownSound;
    }

    private int getVol() {
        return this.vol;
    }
}
