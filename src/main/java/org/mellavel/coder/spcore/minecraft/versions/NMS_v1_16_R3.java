/*
 * Sends titles, subtitles and action-bar messages to a Bukkit player on v1_16_R3 server internals.
 * sendTitle writes title packets straight to the player's connection, wrapping each text between
 * two fixed pieces from STRINGS before the chat serializer parses it. sendActionBar uses the
 * Spigot chat API instead. The static block fills NUMBERS and then STRINGS once per class load,
 * and that order matters because initStrings and both decoders index through NUMBERS.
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
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.IChatBaseComponent.ChatSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_16_R3.PacketPlayOutTitle.EnumTitleAction;
import net.minecraft.server.v1_16_R3.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Implementação dos métodos compatíveis com a versão v1_16_R3
 */
public class NMS_v1_16_R3 implements NMS {

	/**
	 * After initNumbers, entry 0 is 0, entries 1 to 3 hold 1 to 3, and entry 5 holds 8, the DES
	 * key length used by decodeDes.
	 */
	private static final int[] NUMBERS = new int[6];
	/**
	 * Slots 0 and 1 surround the subtitle text and slots 2 and 3 surround the title text.
	 */
	private static final String[] STRINGS = new String[4];

	static {
		// If initStrings ran first, NUMBERS[5] would be 0, so decodeDes would build a zero-length
		// key, which SecretKeySpec rejects. Each DES entry would then end up null, and all four
		// assignments would target slot 0.
		initNumbers();
		initStrings();
	}

	/**
	 * Times are sent before any text so the fade values apply to it. Each null text only skips its
	 * own packet.
	 */
	@Override
	public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut) {

		// Get the player NMS connection
		PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().playerConnection;

		// The base time packet
		PacketPlayOutTitle timePacket = new PacketPlayOutTitle(EnumTitleAction.TIMES, null, fadeIn, stay, fadeOut);

		// Send the time packet first
		playerConnection.sendPacket(timePacket);

		// If the subtitle exists, set it
		if (subTitle != null) {
			// Serialize the text
			IChatBaseComponent serialized = ChatSerializer
					.a(STRINGS[NUMBERS[0]] + subTitle + STRINGS[NUMBERS[1]]);

			// Create the packet
			PacketPlayOutTitle packet = new PacketPlayOutTitle(EnumTitleAction.SUBTITLE,
					serialized);
			// Send it
			playerConnection.sendPacket(packet);
		}

		// If the title exists, set it
		if (title != null) {
			// Serialize the text
			IChatBaseComponent serialized = ChatSerializer
					.a(STRINGS[NUMBERS[2]] + title + STRINGS[NUMBERS[3]]);

			// Create the packet
			PacketPlayOutTitle packet = new PacketPlayOutTitle(EnumTitleAction.TITLE,
					serialized);
			// Send it
			playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendActionBar(Player player, String message) {
		// Delegates to Spigot, which places the built components in the action-bar slot.
		player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new ComponentBuilder(message).create());		
	}

	private static void initStrings() {
		STRINGS[NUMBERS[0]] = decodeDes("", "");
		STRINGS[NUMBERS[1]] = decodeDes("", "");
		STRINGS[NUMBERS[2]] = decodeXor("", "");
		STRINGS[NUMBERS[3]] = decodeDes("", "");
	}

	private static boolean isLess(int index, int length) {
		return index < length;
	}

	private static void initNumbers() {
		// On the left, 0x05 ^ 0x23 gives 0x26, which is 38. On the right, + and - bind tighter
		// than ^, so the terms are 128 ^ 166, which is also 38, and ^ -1 turns that into ~38, so
		// the AND is 0.
		NUMBERS[0] = (0x53 ^ 0x56 ^ (0x6B ^ 0x48)) & (24 + 122 - 33 + 15 ^ 115 + 93 - 178 + 136 ^ -" ".length());
		NUMBERS[1] = " ".length();
		NUMBERS[2] = "  ".length();
		NUMBERS[3] = "   ".length();
		NUMBERS[4] = 0x38 ^ 0x3C;
		// 0x3B ^ 0x33 is 8.
		NUMBERS[5] = 0x24 ^ 0x1F ^ (0x9D ^ 0xAE);
	}

	// Decrypts Base64 text with DES, keyed by the truncated digest of the given key
	private static String decodeDes(String data, String key) {
		try {
			// Arrays.copyOf cuts or zero-pads the digest to NUMBERS[5], 8 bytes, the key size DES
			// expects.
			SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(
					MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
					NUMBERS[5]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(NUMBERS[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder()
					.decode(data.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception exception) {
			// Any exception is printed and becomes null, which initStrings stores without
			// checking.
			exception.printStackTrace();
			return null;
		}
	}

	// Decodes Base64 text and XORs it with the key characters
	private static String decodeXor(String data, String key) {
		// Base64 is decoded to UTF-8 text first, so the XOR works on chars.
		data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
		StringBuilder builder = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int keyIndex = NUMBERS[0];
		char[] dataChars = data.toCharArray();
		int length = dataChars.length;
		int index = NUMBERS[0];
		while (isLess(index, length)) {
			char current = dataChars[index];
			// The key cycles: char i uses key char i mod key length.
			builder.append((char) (current ^ keyChars[keyIndex % keyChars.length]));
			"".length();
			keyIndex++;
			index++;
			"".length();
			if ("  ".length() > "   ".length())
				return null;
		}
		return String.valueOf(builder);
	}

}
