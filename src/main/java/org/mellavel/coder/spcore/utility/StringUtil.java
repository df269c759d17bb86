/*
 * Fills player and server values into a text template. setPlaceholders runs a fixed series of
 * checks, and each one tests the text for one entry of the static strings table and, if it is
 * found, replaces a neighbouring entry. The inserted values come from the player, from the
 * plugin's permission and chat hooks, from the clock or from Bukkit's player counts. The static
 * block builds indices first, then strings from it, and only then looks up the plugin instance.
 */
package org.mellavel.coder.spcore.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class StringUtil {
    /**
     * Looked up by class through Bukkit's JavaPlugin.getPlugin in the static block, so the SPCore
     * plugin must be loaded before this class is first used.
     */
    private static final SPCore spc;

    private static String[] strings;

    /**
     * Identity table, where indices[i] equals i for i from 0 to 30. indices[2] also serves as the
     * true flag in setPlaceholders and as the decrypt mode.
     */
    private static int[] indices;

    static {
        initIndices();
        initStrings();
        spc = SPCore.getPlugin(SPCore.class);
    }

    /**
     * Unlike decryptDes, this uses the whole digest as the key without truncation and takes both
     * algorithm names from literals. Mode indices[2] = 2 is Cipher.DECRYPT_MODE, and failures
     * print and return null.
     */
    private static String decryptCipher(String encryptedText, String secretKey) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            byte[] key = sha.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secret = new SecretKeySpec(key, "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(indices[2], secret);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isNonZero(int n) {
        return (n != 0);
    }

    /**
     * A null player returns strings[0] instead of the text. Replacements apply in sequence to the
     * updated text, so a value inserted earlier, such as a display name, is also scanned by every
     * later check.
     */
    public static String setPlaceholders(String str, Player player) {
        if (player == null)
            return strings[indices[0]];
        // Passing contains(...) ? 2 : 0 to isNonZero is equivalent to the contains result itself.
        if (isNonZero(str.contains(strings[indices[1]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[2]], player.getName());
        if (isNonZero(str.contains(strings[indices[3]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[4]], player.getDisplayName());
        if (isNonZero(str.contains(strings[indices[5]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[6]], String.valueOf(player.getLevel()));
        if (isNonZero(str.contains(strings[indices[7]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[8]], String.valueOf(player.getTotalExperience()));
        if (isNonZero(str.contains(strings[indices[9]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[10]], player.getWorld().getName());
        if (isNonZero(str.contains(strings[indices[11]]) ? indices[2] : indices[0])) {
            Location loc = player.getLocation();
            // Joins block coordinates with the separators in strings[13] and strings[14]; x 10, y
            // 64, z -5 give 10, separator, 64, separator, -5.
            str = str.replace(strings[indices[12]], loc.getBlockX() + strings[indices[13]] + loc.getBlockY() + strings[indices[14]] + loc.getBlockZ());
        }
        if (isNonZero(str.contains(strings[indices[15]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[16]], String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS)));
        // Group, prefix and suffix come from the plugin's permission and chat hooks and are passed
        // through Msg.color before they are inserted.
        if (isNonZero(str.contains(strings[indices[17]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[18]], Msg.color(spc.permission.getPrimaryGroup(player)));
        if (isNonZero(str.contains(strings[indices[19]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[20]], Msg.color(spc.chat.getPlayerPrefix(player)));
        if (isNonZero(str.contains(strings[indices[21]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[22]], Msg.color(spc.chat.getPlayerSuffix(player)));
        if (isNonZero(str.contains(strings[indices[23]]) ? indices[2] : indices[0])) {
            // Each call builds a fresh SimpleDateFormat from the pattern in strings[24] and
            // formats the current moment.
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(strings[indices[24]]);
            str = str.replace(strings[indices[25]], formatter.format(date));
        }
        if (isNonZero(str.contains(strings[indices[26]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[27]], String.valueOf(Bukkit.getOnlinePlayers().size()));
        if (isNonZero(str.contains(strings[indices[28]]) ? indices[2] : indices[0]))
            str = str.replace(strings[indices[29]], String.valueOf(Bukkit.getMaxPlayers()));
        return str;
    }

    /**
     * XORs decoded char i with key char i mod key length, starting from indices[0]. An empty key
     * with non-empty decoded text throws ArithmeticException.
     */
    private static String decodeXor(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int k = indices[0];
        for (char ch : input.toCharArray()) {
            output.append((char) (ch ^ keyChars[k % keyChars.length]));
            k++;
        }
        return String.valueOf(output);
    }

    /**
     * Truncates the digest to indices[8] = 8 bytes, the DES key size, then decrypts the Base64
     * input; errors print and give null.
     */
    private static String decryptDes(String encryptedText, String secretKey) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            byte[] key = sha.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            key = Arrays.copyOf(key, indices[8]);
            SecretKeySpec secret = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(indices[2], secret);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initIndices() {
        indices = new int[31];
        indices[0] = 0;
        indices[1] = 1;
        indices[2] = 2;
        indices[3] = 3;
        indices[4] = 4;
        indices[5] = 5;
        indices[6] = 6;
        indices[7] = 7;
        indices[8] = 8;
        indices[9] = 9;
        indices[10] = 10;
        indices[11] = 11;
        indices[12] = 12;
        indices[13] = 13;
        indices[14] = 14;
        indices[15] = 15;
        indices[16] = 16;
        indices[17] = 17;
        indices[18] = 18;
        indices[19] = 19;
        indices[20] = 20;
        indices[21] = 21;
        indices[22] = 22;
        indices[23] = 23;
        indices[24] = 24;
        indices[25] = 25;
        indices[26] = 26;
        indices[27] = 27;
        indices[28] = 28;
        indices[29] = 29;
        indices[30] = 30;
    }

    private static void initStrings() {
        // Allocates indices[30] = 30 slots, numbered 0 to 29, and each one is filled by one of the
        // three decoders. Any decoder that fails leaves null in its slot.
        strings = new String[indices[30]];
        strings[indices[0]] = decryptDes("", "");
        strings[indices[1]] = decodeXor("", "");
        strings[indices[2]] = decodeXor("", "");
        strings[indices[3]] = decryptCipher("", "");
        strings[indices[4]] = decryptCipher("", "");
        strings[indices[5]] = decryptCipher("", "");
        strings[indices[6]] = decryptCipher("", "");
        strings[indices[7]] = decodeXor("", "");
        strings[indices[8]] = decryptDes("", "");
        strings[indices[9]] = decryptCipher("", "");
        strings[indices[10]] = decryptDes("", "");
        strings[indices[11]] = decryptCipher("", "");
        strings[indices[12]] = decryptCipher("", "");
        strings[indices[13]] = decodeXor("", "");
        strings[indices[14]] = decryptDes("", "");
        strings[indices[15]] = decryptDes("", "");
        strings[indices[16]] = decryptDes("", "");
        strings[indices[17]] = decryptDes("", "");
        strings[indices[18]] = decryptCipher("", "");
        strings[indices[19]] = decryptDes("", "");
        strings[indices[20]] = decryptDes("", "");
        strings[indices[21]] = decryptDes("", "");
        strings[indices[22]] = decryptCipher("", "");
        strings[indices[23]] = decryptDes("", "");
        strings[indices[24]] = decodeXor("", "");
        strings[indices[25]] = decodeXor("", "");
        strings[indices[26]] = decryptCipher("", "");
        strings[indices[27]] = decryptDes("", "");
        strings[indices[28]] = decryptDes("", "");
        strings[indices[29]] = decryptCipher("", "");
    }
}
