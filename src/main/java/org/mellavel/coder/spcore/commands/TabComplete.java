/*
 * Supplies first-argument suggestions for two commands, choosing the list by the command's name
 * compared case-insensitively. Command names and suggestion words come from a static strings
 * table. The static initializer fills that table through two private decoders at indices kept in
 * ints, so initInts must run before initStrings.
 */
package org.mellavel.coder.spcore.commands;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class TabComplete implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String alias, String[] args) {

        // args.length equals ints[1], which is 1, only while the first argument is being typed;
        // later arguments get no list from this branch.
        if (command.getName()
                .equalsIgnoreCase(strings[ints[0]]) &&
                args.length == ints[1])
            return Arrays.asList(strings[ints[1]],
                    strings[ints[2]]);
        // The second command offers four suggestions under the same first-argument rule.
        if (command.getName()
                .equalsIgnoreCase(strings[ints[3]]) &&
                args.length == ints[1])
            return Arrays.asList(strings[ints[4]],
                    strings[ints[5]],
                    strings[ints[6]],
                    strings[ints[7]]);

        // Null makes Bukkit fall back to its default completion, which suggests the names of
        // online players.
        return null;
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
            ex.printStackTrace();
        }
        return null;
    }

    // Decrypts a Base64 string with DES, using the truncated digest of the given key
    private static String decryptDes(String data, String key) {
        try {
            // The digest is truncated or zero-padded to ints[8] bytes to form the DES key; the
            // same entry also sizes the strings array.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // On any failure the trace is printed and null is returned, so a strings slot may be
            // null.
            ex.printStackTrace();
        }
        return null;
    }

    private static int[] ints;
    private static String[] strings;

    static {
        // The order matters: initStrings sizes its array and indexes its slots through ints, and
        // the decoders read ints too.
        initInts();
        initStrings();
    }

    private static void initInts() {
        ints = new int[9];
        ints[0] = (0x3B ^ 0x18) & ~(0xD ^ 0x2E);
        // Entries 1 to 3 are the plain lengths 1, 2 and 3.
        ints[1] = " ".length();
        ints[2] = "  ".length();
        ints[3] = "   ".length();
        ints[4] = 0xB7 ^ 0xB0 ^ "   ".length();
        ints[5] = 0xC4 ^ 0xC1;
        ints[6] = 0x55 ^ 0x53;
        ints[7] = 0x7A ^ 0x2D ^ (0xFD ^ 0xAD);
        ints[8] = 170 + 89 - 189 + 107 ^ 154 + 152 - 231 + 110;
    }

    private static void initStrings() {
        strings = new String[ints[8]];
        strings[ints[0]] = decryptDes("", "");
        strings[ints[1]] = decryptDefault("", "");
        strings[ints[2]] = decryptDefault("", "");
        strings[ints[3]] = decryptDes("", "");
        strings[ints[4]] = decryptDes("", "");
        strings[ints[5]] = decryptDes("", "");
        strings[ints[6]] = decryptDes("", "");
        strings[ints[7]] = decryptDefault("", "");
    }
}
