/*
 * Teleports players to a lobby location kept in the plugin's data file, both through a command
 * and, when a config flag is on, whenever a player joins. The constructor reads two sounds plus a
 * shared volume and pitch from the config once, and these feedback sounds are reused on every
 * denied command. Every config, language and data key, permission node and placeholder is looked
 * up in the static table STRINGS through an index taken from INTS. The static initializer must
 * fill INTS before STRINGS, because STRINGS and the three decode helpers read INTS.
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
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class LobbyCommand implements Listener, CommandExecutor {
    /**
     * Lookup table of keys, placeholders and the permission node; every slot is addressed through
     * an INTS entry, never by a literal index.
     */
    private static String[] STRINGS;
    /**
     * Index table into STRINGS, also used as plain constants such as the cipher mode and the DES
     * key length.
     */
    private static int[] INTS;
    /**
     * Played when the sender lacks the permission; set once in the constructor.
     */
    private final Sound sound;
    private final Sound cooldownSound;
    /**
     * Shared by both sounds and widened from int to float when passed to playSound.
     */
    private final int vol;
    private final int pitch;
    private final SPCore plugin;

    static {
        // Must run first: initStrings sizes STRINGS from INTS[28] and every slot assignment and
        // decoder reads INTS.
        initInts();
        initStrings();
    }

    public LobbyCommand(final SPCore plugin) {
        // matchXSound resolves the configured name to an Optional, empty when the name matches no
        // known sound.
        final Optional<XSound> configuredSound = XSound.matchXSound(plugin.getConfig().getString(LobbyCommand.STRINGS[LobbyCommand.INTS[0]]));
        final Optional<XSound> configuredCooldownSound = XSound.matchXSound(plugin.getConfig().getString(LobbyCommand.STRINGS[LobbyCommand.INTS[1]]));
        // Both sounds fall back together: if either configured name fails to match, the one that
        // did match is discarded as well.
        if (!configuredSound.isPresent() || !configuredCooldownSound.isPresent()) {
            this.sound = XSound.ENTITY_ITEM_BREAK.parseSound();
            this.cooldownSound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
        } else {
            this.sound = configuredSound.get().parseSound();
            this.cooldownSound = configuredCooldownSound.get().parseSound();
        }
        // getInt yields 0 for a missing key, so an unset volume plays the sounds silently.
        this.vol = plugin.getConfig().getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[2]]);
        this.pitch = plugin.getConfig().getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[3]]);
        this.plugin = plugin;
    }

    /**
     * Runs on every join; it teleports only when the config flag is true and the stored world is
     * loaded.
     */
    @EventHandler
    public void onJoin(final PlayerJoinEvent playerJoinEvent) {
        final FileConfiguration config = this.plugin.getConfig();
        final FileConfiguration data = this.plugin.getData();
        final Player player = playerJoinEvent.getPlayer();
        // Coordinates are read as integers, so any fractional part stored in the data file is
        // dropped before the half-block offset.
        final double x = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[21]]);
        final double y = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[22]]);
        final double z = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[23]]);
        final float yaw = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[24]]);
        final float headPitch = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[25]]);
        final String worldName = data.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[26]]);
        // A missing world name or an unloaded world leaves world null, which skips the teleport
        // instead of building a Location without a world.
        final World world = worldName != null ? Bukkit.getServer().getWorld(worldName) : null;
        if (config.getBoolean(LobbyCommand.STRINGS[LobbyCommand.INTS[27]]) && world != null) {
            final Location location = new Location(world, x, y, z, yaw, headPitch);
            // Shifts x and z by half a block; stored (100, 64, -20) becomes (99.5, 64, -20.5).
            location.subtract(0.5, 0.0, 0.5);
            player.teleport(location);
        }
    }

    @Override
    public boolean onCommand(final CommandSender commandSender, final Command command, final String label, final String[] args) {
        final FileConfiguration config = this.plugin.getConfig();
        final FileConfiguration lang = this.plugin.getLang();
        final FileConfiguration data = this.plugin.getData();
        if (commandSender instanceof Player) {
            final Player player = (Player) commandSender;
            // Operators pass even without the permission node.
            if (!player.hasPermission(LobbyCommand.STRINGS[LobbyCommand.INTS[4]])
                    && !player.isOp()) {
                String message = lang.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[16]]);
                // Fills a placeholder in the language message with a fixed string from the table
                // before the colour codes are applied.
                message = message.replace(LobbyCommand.STRINGS[LobbyCommand.INTS[17]], LobbyCommand.STRINGS[LobbyCommand.INTS[18]]);
                // The denial sound plays only when its config toggle is set; the message is sent
                // either way.
                if (config.getBoolean(LobbyCommand.STRINGS[LobbyCommand.INTS[19]])) {
                    this.playSound(player);
                }
                player.sendMessage(Msg.color(message));
                return intToBoolean(LobbyCommand.INTS[0]);
            }
            // Cooldowns are keyed by the player's UUID string, so they carry across name changes.
            if (this.plugin.getCooldownsCMD().hasCooldown(player.getUniqueId().toString())) {
                String cooldownMessage = lang.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[5]]);
                // The placeholder is replaced with whatever getCooldown reports for this player.
                cooldownMessage = cooldownMessage.replace(LobbyCommand.STRINGS[LobbyCommand.INTS[6]], String.valueOf(this.plugin.getCooldownsCMD().getCooldown(player.getUniqueId().toString())));
                if (config.getBoolean(LobbyCommand.STRINGS[LobbyCommand.INTS[7]])) {
                    this.playCooldownSound(player);
                }
                player.sendMessage(Msg.color(cooldownMessage));
                return intToBoolean(LobbyCommand.INTS[1]);
            }
            // The cooldown starts before the world is resolved, so a player is put on cooldown
            // even when the teleport fails for lack of a world.
            this.plugin.getCooldownsCMD().setCooldown(player.getUniqueId().toString());
            // The command reads its location from its own key slots (8–13), which are separate
            // from those used by onJoin (21–26).
            final double x = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[8]]);
            final double y = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[9]]);
            final double z = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[10]]);
            final float yaw = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[11]]);
            final float headPitch = data.getInt(LobbyCommand.STRINGS[LobbyCommand.INTS[12]]);
            final String worldName = data.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[13]]);
            final World world = worldName != null ? Bukkit.getServer().getWorld(worldName) : null;
            if (world != null) {
                final Location location = new Location(world, x, y, z, yaw, headPitch);
                location.subtract(0.5, 0.0, 0.5);
                player.teleport(location);
                // The success message is sent only after the teleport call.
                player.sendMessage(Msg.color(lang.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[14]])));
            } else {
                // Sent instead of teleporting when the stored world name is absent or does not
                // resolve.
                player.sendMessage(Msg.color(lang.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[15]])));
            }
            return intToBoolean(LobbyCommand.INTS[1]);
        } else {
            // Senders such as the console get a message and are never teleported.
            commandSender.sendMessage(Msg.color(lang.getString(LobbyCommand.STRINGS[LobbyCommand.INTS[20]])));
            return intToBoolean(LobbyCommand.INTS[0]);
        }
    }

    private int getPitch() {
        return this.pitch;
    }

    private void playSound(final Player player) {
        // Uses the permission-denied sound at the shared volume and pitch, played at the player's
        // own location.
        player.playSound(player.getLocation(), this.getSound(), this.getVol(), this.getPitch());
    }

    private Sound getCooldownSound() {
        return this.cooldownSound;
    }

    private int getVol() {
        return this.vol;
    }

    private Sound getSound() {
        return this.sound;
    }

    private void playCooldownSound(final Player player) {
        // Same volume and pitch as playSound; only the sound differs.
        player.playSound(player.getLocation(), this.getCooldownSound(), this.getVol(), this.getPitch());
    }

    private static void initInts() {
        // Allocates 29 slots; slot 28 holds the length of STRINGS rather than an index into it.
        LobbyCommand.INTS = new int[29];
        LobbyCommand.INTS[0] = (0xf1 ^ 0xa7 ^ (0x54 ^ 0x35)) & (0x66 ^ 0x7b ^ (0xe9 ^ 0xc3) ^ -" ".length());
        LobbyCommand.INTS[1] = " ".length();
        LobbyCommand.INTS[2] = "  ".length();
        LobbyCommand.INTS[3] = "   ".length();
        LobbyCommand.INTS[4] = 56 + 50 - 73 + 110 ^ 62 + 135 - 93 + 35;
        LobbyCommand.INTS[5] = 0x6a ^ 0x6f;
        LobbyCommand.INTS[6] = "  ".length() ^ (0x36 ^ 0x32);
        LobbyCommand.INTS[7] = 0xc6 ^ 0xc1;
        LobbyCommand.INTS[8] = 0x15 ^ 0x5b ^ (0x4f ^ 9);
        LobbyCommand.INTS[9] = 12 + 125 - 55 + 60 ^ 53 + 106 - 108 + 84;
        LobbyCommand.INTS[10] = 0x80 ^ 0xbf ^ (0x3e ^ 0xb);
        LobbyCommand.INTS[11] = 0x91 ^ 0x8e ^ (0x87 ^ 0x93);
        LobbyCommand.INTS[12] = 0xbd ^ 0xb1;
        LobbyCommand.INTS[13] = 45 + 66 - -9 + 24 ^ 56 + 47 - 10 + 64;
        LobbyCommand.INTS[14] = (0x40 ^ 0x17) & ~(0xe8 ^ 0xbf) ^ (0x88 ^ 0x86);
        LobbyCommand.INTS[15] = 0x29 ^ 0x38 ^ (0xdf ^ 0xc1);
        LobbyCommand.INTS[16] = 36 + 124 - 27 + 10 ^ 66 + 62 - 27 + 58;
        LobbyCommand.INTS[17] = 165 + 158 - 146 + 4 ^ 123 + 146 - 171 + 66;
        LobbyCommand.INTS[18] = 0x17 ^ 5;
        LobbyCommand.INTS[19] = 0x82 ^ 0x9e ^ (0x21 ^ 0x2e);
        LobbyCommand.INTS[20] = 0x5c ^ 0x28 ^ (0x5f ^ 0x3f);
        LobbyCommand.INTS[21] = 0x71 ^ 0x64;
        LobbyCommand.INTS[22] = 0x32 ^ 0x24;
        LobbyCommand.INTS[23] = 147 + 127 - 219 + 128 ^ 104 + 139 - 218 + 135;
        LobbyCommand.INTS[24] = 0x3b ^ 0x33 ^ (0x5d ^ 0x4d);
        LobbyCommand.INTS[25] = 0x59 ^ 0x40;
        LobbyCommand.INTS[26] = 0x74 ^ 0x43 ^ (0x4b ^ 0x66);
        LobbyCommand.INTS[27] = 0xa ^ 0x11;
        LobbyCommand.INTS[28] = 1 ^ 0x1d;
    }

    private static void initStrings() {
        // Every slot from 0 to 27 is filled by one of three decoders; the two cipher-based ones
        // store null in a slot whose decryption throws.
        LobbyCommand.STRINGS = new String[LobbyCommand.INTS[28]];
        LobbyCommand.STRINGS[LobbyCommand.INTS[0]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[1]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[2]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[3]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[4]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[5]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[6]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[7]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[8]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[9]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[10]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[11]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[12]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[13]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[14]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[15]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[16]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[17]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[18]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[19]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[20]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[21]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[22]] = decodeXor("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[23]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[24]] = decryptDes("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[25]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[26]] = decryptCipher("", "");
        LobbyCommand.STRINGS[LobbyCommand.INTS[27]] = decodeXor("", "");
    }

    // Base64-decodes the input and XORs each char with the repeating key.
    private static String decodeXor(String encoded, final String key) {
        // Base64 is decoded to UTF-8 text first, and the XOR runs on chars, not bytes.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder result = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = LobbyCommand.INTS[0];
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int i = LobbyCommand.INTS[0];
        // keyIndex and i advance together, so each char is paired with the key char at i modulo
        // the key length; with a 3-char key, the fourth char uses key char 0 again.
        while (isLess(i, length)) {
            final char c = chars[i];
            result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
            i++;
        }
        return String.valueOf(result);
    }

    // Decrypts a Base64 string with DES, keyed by the first 8 bytes of the key's digest.
    private static String decryptDes(final String encoded, final String key) {
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), LobbyCommand.INTS[8]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // INTS[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(LobbyCommand.INTS[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Any failure, from algorithm lookup through padding, is printed and turned into a
            // null return rather than thrown.
            ex.printStackTrace();
            return null;
        }
    }

    // Decrypts a Base64 string, keyed by the full digest of the key.
    private static String decryptCipher(final String encoded, final String key) {
        try {
            // The whole digest becomes the key, so the key length is whatever the digest algorithm
            // produces.
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            // Decrypt mode, as in decryptDes.
            cipher.init(LobbyCommand.INTS[2], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static boolean intToBoolean(final int n) {
        // Any non-zero value maps to true; only 0 gives false.
        return n != 0;
    }

    private static boolean isLess(final int a, final int b) {
        // Strict comparison, so decodeXor's loop stops at length and never reads past the last
        // char.
        return a < b;
    }
}
