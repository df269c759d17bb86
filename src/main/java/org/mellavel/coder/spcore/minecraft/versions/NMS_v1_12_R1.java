/*
 * Sends action-bar text and timed titles to a player on the 1.12 server internals. Action bars go
 * through the Spigot chat API, while titles are built as raw title packets written straight to the
 * player's connection. Before a title or subtitle is parsed as a chat component, it is wrapped in
 * a prefix and suffix taken from messageParts. The static initializer fills indexes before
 * messageParts, and every decode helper reads indexes, so that order must hold. Both arrays are
 * static and shared by every instance.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.minecraft.server.v1_12_R1.IChatBaseComponent;
import net.minecraft.server.v1_12_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_12_R1.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NMS_v1_12_R1 implements NMS {
	@Override
	public void sendActionBar(Player player, String message) {
		// The message becomes one plain-text component, so it is not parsed as JSON the way titles
		// are.
		player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new ComponentBuilder(message).create());
	}

	@Override
	public void sendTitle(Player player, String title, String subTitle, int ticksFadeIn, int ticksKeep, int ticksFadeOut) {
		// The cast requires the CraftBukkit player implementation, whose server handle owns the
		// connection that packets are written to.
		PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;
		// The timing packet carries no text and goes first, so its fade-in, stay and fade-out
		// durations, in ticks, apply to the texts sent after it.
		PacketPlayOutTitle packetPlayOutTimes = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TIMES, null, ticksFadeIn, ticksKeep, ticksFadeOut);
		connection.sendPacket(packetPlayOutTimes);
		// A null subtitle or title skips only that packet, so either can be sent alone while the
		// timing is still updated.
		if (subTitle != null) {
			// The subtitle sits between the parts at indexes[0] and indexes[1], and the joined
			// string must parse as chat JSON, so quotes or braces in subTitle become part of that
			// JSON.
			IChatBaseComponent titleSub = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(messageParts[indexes[0]]).append(subTitle).append(messageParts[indexes[1]])));
			PacketPlayOutTitle packetPlayOutSubTitle = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, titleSub);
			connection.sendPacket(packetPlayOutSubTitle);
		}
		// The title is sent after the subtitle and is wrapped by the parts at indexes[2] and
		// indexes[3].
		if (title != null) {
			IChatBaseComponent titleMain = IChatBaseComponent.ChatSerializer.a(String.valueOf(new StringBuilder(messageParts[indexes[2]]).append(title).append(messageParts[indexes[3]])));
			PacketPlayOutTitle packetPlayOutTitle = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, titleMain);
			connection.sendPacket(packetPlayOutTitle);
		}
	}

	/**
	 * Set once by the static initializer, and read through indexes rather than literal positions.
	 */
	private static String[] messageParts;
	/**
	 * Slot numbers for messageParts, plus that array's length at indexes[4] and the DES key length
	 * at indexes[5].
	 */
	private static int[] indexes;
	
	static {
		// Must run first, because initMessageParts and each decoder read indexes.
		initIndexes();
		initMessageParts();
	}
	
	private static void initIndexes() {
		indexes = new int[6];
		indexes[0] = (0xA7 ^ 0x93) & ~(0x21 ^ 0x15);
		indexes[1] = " ".length();
		indexes[2] = "  ".length();
		indexes[3] = "   ".length();
		indexes[4] = (0x3B ^ 0x3F);
		indexes[5] = (0x48 ^ 0x40);
	}

	// Prefix and suffix wrapped around the subtitle and title before they are parsed as chat components
	private static void initMessageParts() {
		messageParts = new String[indexes[4]];
		messageParts[indexes[0]] = xorDecode(
				"",
				"");
		
		messageParts[indexes[1]] = xorDecode(
				"",
				"");
		
		messageParts[indexes[2]] = desDecrypt(
				"",
				"");
		
		messageParts[indexes[3]] = aesDecrypt(
				"",
				"");
	}

	private static String desDecrypt(String prependValue, String secretKey) {
        try {
            // Arrays.copyOf cuts or zero-pads the digest of secretKey to indexes[5] bytes to form
            // the DES key.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), indexes[5]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(indexes[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(prependValue.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	private static String aesDecrypt(String prependValue, String secretKey) {
        try {
            // Unlike the DES variant, the whole digest is used as the key, so the key length
            // equals the digest length.
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(indexes[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(prependValue.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	private static boolean isLessThan(int current, int end) {
		return current < end;
	}

	private static String xorDecode(String prependValue, String secretKey) {
        // The input is Base64; the decoded bytes are read as UTF-8 before the XOR pass.
        prependValue = new String(Base64.getDecoder().decode(prependValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keys = secretKey.toCharArray();
        int element = indexes[0];
        for (int current = indexes[0], length = prependValue.toCharArray().length; isLessThan(current, length); current++) {
            char c = prependValue.toCharArray()[current];
            // Each character is XORed with a key character chosen modulo the key length; for
            // example, with a 3-character key, element 4 uses keys[1].
            builder.append((char)(c ^ keys[element % keys.length]));
            element++;
        }
        return String.valueOf(builder);
    }
}
