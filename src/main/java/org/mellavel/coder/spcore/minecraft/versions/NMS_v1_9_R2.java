/*
 * Sends title, subtitle and action bar messages to a player on a v1_9_R2 server by wrapping the
 * given text in JSON fragments, parsing the result with ChatSerializer and writing packets
 * straight to the player's PlayerConnection. The static block fills an int table and then a string
 * table of these fragments, each produced once by xorDecode or by one of two Base64-then-decrypt
 * helpers. After that, both send methods only read the two tables.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_9_R2.IChatBaseComponent;
import net.minecraft.server.v1_9_R2.PacketPlayOutChat;
import net.minecraft.server.v1_9_R2.PacketPlayOutTitle;
import net.minecraft.server.v1_9_R2.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NMS_v1_9_R2
implements NMS {
    // Constant table used as indices and values throughout the class
    private static int[] ints = new int[8];
    // Decoded JSON fragments wrapped around title, subtitle and action bar text
    private static String[] strings;

    /**
     * Fills the index table that every other method reads. Slots 0 to 6 hold their own index, and
     * slot 7 holds 8, the number of key bytes decryptDes keeps.
     */
    private static void initIntTable() {
        NMS_v1_9_R2.ints[0] = 0;
        NMS_v1_9_R2.ints[1] = " ".length();
        NMS_v1_9_R2.ints[2] = "  ".length();
        NMS_v1_9_R2.ints[3] = "   ".length();
        NMS_v1_9_R2.ints[4] = 123 ^ 127;
        NMS_v1_9_R2.ints[5] = 5;
        NMS_v1_9_R2.ints[6] = 6;
        NMS_v1_9_R2.ints[7] = 8;
    }

    private static void initStringTable() {
        // Sized from ints[6], so there are six fragments: 0 and 1 wrap the subtitle, 2 and 3 the
        // title, and 4 and 5 the action bar. An entry whose decryption helper fails is stored as
        // null.
        NMS_v1_9_R2.strings = new String[NMS_v1_9_R2.ints[6]];
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[0]] = NMS_v1_9_R2.xorDecode("", "");
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[1]] = NMS_v1_9_R2.decryptDes("", "");
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[2]] = NMS_v1_9_R2.decryptCipher("", "");
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[3]] = NMS_v1_9_R2.xorDecode("", "");
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[4]] = NMS_v1_9_R2.xorDecode("", "");
        NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[5]] = NMS_v1_9_R2.xorDecode("", "");
    }

    @Override
    public void sendActionBar(Player player, String text) {
        // The text goes in between prefix and suffix as it is, so any quotes or backslashes in it
        // become part of the JSON that ChatSerializer parses.
        String jsonPrefix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[4]];
        String jsonSuffix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[5]];
        IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(jsonPrefix).append(text).append(jsonSuffix)));
        // The byte is the chat position ints[2] = 2, which the client draws above the hotbar
        // instead of in the chat window.
        PacketPlayOutChat packet = new PacketPlayOutChat(component, (byte)NMS_v1_9_R2.ints[2]);
        PlayerConnection playerConnection = ((CraftPlayer)player).getHandle().playerConnection;
        playerConnection.sendPacket(packet);
    }

    /**
     * Base64-decodes the text as UTF-8, then XORs each character with the key character at the
     * same position modulo the key length, so the key repeats. With a three-character key, text
     * character 4 is XORed with key character 1.
     */
    private static String xorDecode(String text, String key) {
        text = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = NMS_v1_9_R2.ints[0];
        char[] textChars = text.toCharArray();
        int length = textChars.length;
        int index = NMS_v1_9_R2.ints[0];
        while (NMS_v1_9_R2.isLessThan(index, length)) {
            char character = textChars[index];
            stringBuilder.append((char)(character ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++index;
        }
        return String.valueOf(stringBuilder);
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        CraftPlayer craftPlayer = (CraftPlayer)player;
        PlayerConnection playerConnection = craftPlayer.getHandle().playerConnection;
        // Timings are sent first so that the subtitle and title packets after them use these
        // fade-in, stay and fade-out tick values.
        PacketPlayOutTitle timesPacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TIMES, null, fadeIn, stay, fadeOut);
        playerConnection.sendPacket(timesPacket);
        // A null part is skipped. The subtitle goes before the title because the client shows a
        // stored subtitle only when a title packet arrives.
        if (subtitle != null) {
            String subtitlePrefix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[0]];
            String subtitleSuffix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[1]];
            IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(subtitlePrefix).append(subtitle).append(subtitleSuffix)));
            PacketPlayOutTitle subtitlePacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, component);
            playerConnection.sendPacket(subtitlePacket);
        }
        if (title != null) {
            String titlePrefix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[2]];
            String titleSuffix = NMS_v1_9_R2.strings[NMS_v1_9_R2.ints[3]];
            IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(titlePrefix).append(title).append(titleSuffix)));
            PacketPlayOutTitle titlePacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, component);
            playerConnection.sendPacket(titlePacket);
        }
    }

    /**
     * Hashes the UTF-8 key with the named digest and uses the whole digest as the secret key. It
     * then decrypts the Base64-decoded text with init mode ints[2], which is Cipher.DECRYPT_MODE.
     * Any exception is printed and yields null.
     */
    private static String decryptCipher(String text, String key) {
        try {
            String digestAlgorithm = "";
            String cipherAlgorithm = "";
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(messageDigest.digest(key.getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(NMS_v1_9_R2.ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String text, String key) {
        try {
            String digestAlgorithm = "";
            String cipherAlgorithm = "DES";
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            // DES keys are 8 bytes, so Arrays.copyOf keeps only the first ints[7] = 8 digest
            // bytes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(messageDigest.digest(key.getBytes(StandardCharsets.UTF_8)), NMS_v1_9_R2.ints[7]), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(NMS_v1_9_R2.ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    static {
        // The int table must be filled first, because initStringTable takes its array size and
        // every index from it.
        NMS_v1_9_R2.initIntTable();
        NMS_v1_9_R2.initStringTable();
    }
}
