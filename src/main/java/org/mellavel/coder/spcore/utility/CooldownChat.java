/*
 * Tracks chat cooldowns keyed by player name. It records the epoch second of the last setCooldown
 * call, and hasCooldown and getCooldown measure the seconds since then against config values. The
 * map keeps an expired entry until removeCooldown or a new setCooldown replaces it. constants is
 * filled in the static block before strings, since both decoders index into constants.
 */
package org.mellavel.coder.spcore.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.SPCore;

public class CooldownChat {
    /**
     * Player name to the start second, stored as int; putting the same name again resets the
     * start.
     */
    private final HashMap<String, Integer> cooldowns;

    private final SPCore spc;

    private static int[] constants;

    private static String[] strings;

    static {
        initConstants();
        initStrings();
    }

    private static void initConstants() {
        constants = new int[5];
        constants[0] = 1000;
        constants[1] = 0;
        constants[2] = 1;
        constants[3] = 2;
        constants[4] = 8;
    }

    /**
     * Returns null if no entry exists; otherwise it subtracts the elapsed seconds from the config
     * integer at strings[1]. For example, a start of 500, now 520 and length 30 gives 10. The
     * value drops below zero after expiry.
     */
    public Integer getCooldown(String playerName) {
        if (isZero(this.cooldowns.containsKey(playerName) ? constants[2] : constants[1])) {
            return null;
        }
        return this.spc.getConfig().getInt(strings[constants[2]]) - ((int)(System.currentTimeMillis() / constants[0]) - this.cooldowns.get(playerName).intValue());
    }

    /**
     * Decodes Base64 to UTF-8 text and XORs char i with key char i mod key length. An empty key
     * with non-empty decoded text throws ArithmeticException from the modulo.
     */
    private static String decodeXor(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int k = constants[1];
        for (char ch : input.toCharArray()) {
            output.append((char) (ch ^ keyChars[k % keyChars.length]));
            k++;
        }
        return String.valueOf(output);
    }

    private static boolean isZero(int n) {
        return (n == 0);
    }

    public void removeCooldown(String playerName) {
        this.cooldowns.remove(playerName);
    }

    private static void initStrings() {
        strings = new String[constants[3]];
        strings[constants[1]] = decryptDes("", "");
        strings[constants[2]] = decodeXor("", "");
    }

    private static boolean isNonZero(int n) {
        return (n != 0);
    }

    public void setCooldown(String playerName) {
        // Stores the current time divided by 1000, so cooldowns resolve to whole seconds.
        this.cooldowns.put(playerName, (int)(System.currentTimeMillis() / constants[0]));
    }

    /**
     * The SHA-style digest of the key is cut to 8 bytes for DES, and cipher mode 2 decrypts.
     * Exceptions are printed and null is returned.
     */
    private static String decryptDes(String encryptedText, String secretKey) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            byte[] key = sha.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            key = Arrays.copyOf(key, constants[4]);
            SecretKeySpec secret = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secret);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CooldownChat(SPCore spc) {
        this.spc = spc;
        this.cooldowns = new HashMap<String, Integer>();
    }

    /**
     * Returns true only when an entry exists and its elapsed seconds are under the config integer
     * at strings[0].
     */
    public boolean hasCooldown(String playerName) {
        if (isZero(this.cooldowns.containsKey(playerName) ? constants[2] : constants[1]))
            return (constants[1] != 0);
        if (isNonZero(this.cooldowns.containsKey(playerName) ? constants[2] : constants[1])
                && (int)(System.currentTimeMillis() / constants[0]) - this.cooldowns.get(playerName).intValue() < this.spc
                    .getConfig().getInt(strings[constants[1]]))
            return (constants[2] != 0);
        return (constants[1] != 0);
    }
}
