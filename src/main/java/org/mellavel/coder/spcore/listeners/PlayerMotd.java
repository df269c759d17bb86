/*
 * When a player joins and the config flag is on, sends that player a multi-line message taken from
 * the plugin config. A static initializer fills an int table and then a three-entry string table
 * through the decoding helpers, before any instance exists. onJoinMotd uses those entries as the
 * flag's config path, the message's config path and the regex that splits the message into lines.
 * Each line is colored, filled by two placeholder steps and sent as a chat message.
 */
package org.mellavel.coder.spcore.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.utility.StringUtil;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerMotd implements Listener {

    private static int[] constants;
    private static String[] configStrings;
    private final SPCore spc;

    static {
        // initConstants has to run first, because initStrings and all three decoders index into
        // constants.
        initConstants();
        initStrings();
    }

    private static void initConstants() {
        constants = new int[5];
        constants[0] = (0x53 ^ 0x26 ^ (0x24 ^ 0x6c)) & (0x38 ^ 0xd ^ (0x31 ^ 0x39) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        constants[4] = 0x11 ^ 0x19;
    }

    private static void initStrings() {
        // The three slots, counted by constants[3] = 3, hold the flag path, the message path and
        // the split regex read by onJoinMotd. A cipher helper that fails stores null in its slot.
        configStrings = new String[constants[3]];
        configStrings[constants[0]] = xorDecode("", "");
        configStrings[constants[1]] = decryptDes("", "");
        configStrings[constants[2]] = decryptWithDigest("", "");
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    /**
     * Hashes the key's UTF-8 bytes and keeps the first constants[4] bytes of the digest as a DES
     * key. It then Base64-decodes the text, decrypts it with the mode constants[2] = 2
     * (Cipher.DECRYPT_MODE) and reads the result as UTF-8. Any exception is printed and null is
     * returned.
     */
    private static String decryptDes(String encryptedText, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            SecretKeySpec desKey = new SecretKeySpec(
                    Arrays.copyOf(digest.digest(key.getBytes(StandardCharsets.UTF_8)), constants[4]),
                    "DES"
            );
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], desKey);
            byte[] decodedEncrypted = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedEncrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public PlayerMotd(SPCore spc) {
        this.spc = spc;
    }

    /**
     * Follows the same steps as decryptDes, except that the whole digest becomes the key and is
     * not cut.
     */
    private static String decryptWithDigest(String encryptedText, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            SecretKeySpec secretKey = new SecretKeySpec(
                    digest.digest(key.getBytes(StandardCharsets.UTF_8)), ""
            );
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[2], secretKey);
            byte[] decodedEncrypted = Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(decodedEncrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @EventHandler
    public void onJoinMotd(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        FileConfiguration config = spc.getConfig();

        // getBoolean gives false when the path is absent, so nothing is sent unless the flag is
        // set to true.
        if (config.getBoolean(configStrings[constants[0]])) {
            String motdConfigString = config.getString(configStrings[constants[1]]);
            // String.split drops trailing empty pieces, so a separator at the very end of the text
            // adds no blank line.
            String[] motd = motdConfigString.split(configStrings[constants[2]]);

            for (int i = constants[0]; i < motd.length; i++) {
                String line = motd[i];
                line = Msg.color(line);
                // Placeholders are filled only after Msg.color has run, so the text they insert
                // does not pass through it.
                line = StringUtil.setPlaceholders(line, player);
                line = PlaceholderAPI.setPlaceholders(player, line);
                player.sendMessage(line);
            }
        }
    }

    /**
     * Base64-decodes the input to UTF-8 text, then XORs each char with the key char at the same
     * position modulo the key length. With key "ab", positions 0, 1, 2 and 3 use a, b, a and b. A
     * non-empty text needs a non-empty key, or the modulo throws ArithmeticException.
     */
    private static String xorDecode(String encryptedText, String key) {
        encryptedText = new String(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decryptedText = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int keyIndex = constants[0];
        char[] chars = encryptedText.toCharArray();
        int length = chars.length;

        int i;
        for (i = constants[0]; isLessThan(i, length); ++i) {
            char c = chars[i];
            c = (char)(c ^ keyArray[keyIndex % keyArray.length]);
            decryptedText.append(c);
            ++keyIndex;
        }

        return String.valueOf(decryptedText);
    }
}
