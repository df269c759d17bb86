/*
 * Shows action-bar messages and titles by building 1.10 server packets directly and writing them
 * to the player's connection. A static initializer fills a constants table first and then a
 * six-entry string table through three decoders. Each send method wraps the caller's text between
 * a pair of those strings before handing it to ChatSerializer.a: the entries at constants[4] and
 * [5] go around action-bar text, [0] and [1] around subtitles, and [2] and [3] around titles. The
 * player has to be a CraftPlayer, because both methods cast to reach the connection.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_10_R1.IChatBaseComponent;
import net.minecraft.server.v1_10_R1.PacketPlayOutChat;
import net.minecraft.server.v1_10_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_10_R1.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Classe che implementa la gestione delle funzionalità di Minecraft versione 1.10.
 */
public class NMS_v1_10_R1 implements NMS {

    /**
     * Sized by constants[6]. It is read on every send, and a slot holds null when its cipher
     * decoder failed.
     */
    private static String[] strings;
    private static int[] constants;

    static {
        // This order is required: initStrings sizes and indexes its table from constants, and the
        // decoders read constants too.
        initConstants();
        initStrings();
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    private static void initConstants() {
        constants = new int[8];
        constants[0] = (7 ^ 0x19 ^ (0xeb ^ 0xae)) & (0x37 ^ 0x3f ^ (0x46 ^ 0x15) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        // constants[4] and [5] index the action-bar pair, constants[6] sizes the string table, and
        // constants[7] is the DES key length in bytes.
        constants[4] = 100 + 77 - 140 + 144 ^ 46 + 58 - 81 + 154;
        constants[5] = 0x32 ^ 0x37;
        constants[6] = 0xe4 ^ 0x95 ^ (0x35 ^ 0x42);
        constants[7] = 0x9c ^ 0x94;
    }

    private static void initStrings() {
        strings = new String[constants[6]];
        strings[constants[0]] = decryptWithDigest("", "");
        strings[constants[1]] = decryptDes("", "");
        strings[constants[2]] = decryptDes("", "");
        strings[constants[3]] = xorDecode("", "");
        strings[constants[4]] = decryptDes("", "");
        strings[constants[5]] = xorDecode("", "");
    }

    /**
     * Hashes the key's UTF-8 bytes and cuts the digest to constants[7] bytes for a DES key. It
     * then Base64-decodes the text, decrypts it with mode constants[2] = 2 (Cipher.DECRYPT_MODE)
     * and decodes the plaintext as UTF-8. On any exception it prints the trace and returns null.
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
     * Works like decryptDes, but the full digest is the key and the algorithm comes from a string.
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
     * Base64-decodes the input, then XORs char i with key char i modulo the key length, so with
     * key "xy" the positions cycle x, y, x, y. The key must be non-empty whenever the text is, or
     * the modulo throws ArithmeticException.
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

    @Override
    public void sendActionBar(Player player, String message) {
        // The message goes in as is, with no escaping, so any character in it reaches
        // ChatSerializer.a unchanged.
        IChatBaseComponent component = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(strings[constants[4]]).append(message).append(strings[constants[5]])));
        // Byte 2 is the chat position the client draws above the hotbar, not in the chat window.
        PacketPlayOutChat packet = new PacketPlayOutChat(component, (byte) constants[2]);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The timing packet goes first so its fade-in, stay and fade-out ticks apply to the texts
        // sent after it.
        PlayerConnection connection = ((CraftPlayer)player).getHandle().playerConnection;
        PacketPlayOutTitle timesPacket = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TIMES, null, fadeIn, stay, fadeOut);
        connection.sendPacket(timesPacket);

        // A null subtitle or title is skipped, so with both null only the timing is sent. The
        // subtitle goes first because the client shows a title when the title packet arrives,
        // together with the subtitle it already holds.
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
