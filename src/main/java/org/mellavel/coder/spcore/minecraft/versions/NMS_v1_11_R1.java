/*
 * Sends action-bar text and titles for the 1.11 server by building packets itself and writing them
 * straight to the player's connection. A static initializer fills an index table and then a
 * six-entry string table using three decoders. At send time the caller's text is placed between
 * two of those entries and passed to ChatSerializer.a: the entries at constants[4] and [5]
 * surround action-bar text, [0] and [1] surround a subtitle, and [2] and [3] surround a title.
 * Both methods cast the player to CraftPlayer to reach the connection.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_11_R1.IChatBaseComponent;
import net.minecraft.server.v1_11_R1.PacketPlayOutChat;
import net.minecraft.server.v1_11_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_11_R1.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NMS_v1_11_R1 implements NMS {

    /**
     * Sized by constants[6] and read on every send. An entry is null if its cipher decoder threw.
     */
    private static String[] strings;
    private static int[] constants;

    static {
        // Constants must exist before initStrings, which sizes and indexes its table with them.
        initConstants();
        initStrings();
    }

    private static void initConstants() {
        constants = new int[8];
        // A value ANDed with its own complement is 0, so this is the first index and the loop
        // start in xorDecode.
        constants[0] = "  ".length() & ~"  ".length();
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        // constants[4] and [5] index the action-bar pair, constants[6] is the string table's size
        // and constants[7] the DES key length.
        constants[4] = 0x4c ^ 0x48;
        constants[5] = 0xf ^ 0x29 ^ (0x80 ^ 0xa3);
        constants[6] = 112 + 94 - 187 + 180 ^ 3 + 168 - 27 + 49;
        constants[7] = 0xFFFFFFEA ^ 0xFFFFFFE2;
    }

    private static void initStrings() {
        strings = new String[constants[6]];
        strings[constants[0]] = xorDecode("", "");
        strings[constants[1]] = xorDecode("", "");
        strings[constants[2]] = decryptWithDigest("", "");
        strings[constants[3]] = decryptDes("", "");
        strings[constants[4]] = decryptWithDigest("", "");
        strings[constants[5]] = decryptDes("", "");
    }

    /**
     * Builds a DES key from the first constants[7] bytes of the key's digest, Base64-decodes the
     * text, decrypts it with mode constants[2] = 2 (Cipher.DECRYPT_MODE) and reads it as UTF-8.
     * Any exception is printed and null returned.
     */
    private static String decryptDes(String encryptedText, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            SecretKeySpec desKey = new SecretKeySpec(
                    Arrays.copyOf(digest.digest(key.getBytes(StandardCharsets.UTF_8)), constants[7]),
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

    /**
     * Same flow as decryptDes, but the whole digest is the key, with no truncation.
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

    /**
     * After Base64-decoding, each char is XORed with the key char at its position modulo the key
     * length, so a two-char key repeats every two positions. A non-empty text with an empty key
     * makes the modulo throw ArithmeticException.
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
            c = (char) (c ^ keyArray[keyIndex % keyArray.length]);
            decryptedText.append(c);
            ++keyIndex;
        }

        return String.valueOf(decryptedText);
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    @Override
    public void sendActionBar(Player player, String message) {
        // The message is inserted without escaping, so its characters reach ChatSerializer.a
        // unchanged.
        IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(strings[constants[4]]).append(message).append(strings[constants[5]])));
        // Byte 2 selects the position the client draws above the hotbar, rather than the chat
        // window.
        PacketPlayOutChat packet = new PacketPlayOutChat(component, (byte) constants[2]);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        PlayerConnection connection = ((CraftPlayer)player).getHandle().playerConnection;
        // Timing is sent before any text, so the fade-in, stay and fade-out ticks govern the
        // subtitle and title that follow.
        PacketPlayOutTitle timesPacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TIMES, null, fadeIn, stay, fadeOut);
        connection.sendPacket(timesPacket);

        // Null texts are skipped, and with both null only the timing packet goes out. The subtitle
        // precedes the title because the client shows a title when the title packet arrives, along
        // with any subtitle already received.
        if (subtitle != null) {
            IChatBaseComponent subTitleWrapper = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(strings[constants[0]]).append(subtitle).append(strings[constants[1]])));
            PacketPlayOutTitle subTitlePacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, subTitleWrapper);
            connection.sendPacket(subTitlePacket);
        }

        if (title != null) {
            IChatBaseComponent titleWrapper = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(strings[constants[2]]).append(title).append(strings[constants[3]])));
            PacketPlayOutTitle titlePacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, titleWrapper);
            connection.sendPacket(titlePacket);
        }

    }

}
