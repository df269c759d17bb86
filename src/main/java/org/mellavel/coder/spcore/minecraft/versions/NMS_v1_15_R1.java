/*
 * Sends titles, subtitles and action-bar messages to a Bukkit player on a server built on the
 * v1_15_R1 internals. Titles go out as title packets on the player's connection. Each text is
 * wrapped between two fixed pieces held in STRINGS before the chat serializer parses it. Action
 * bars go through the Spigot chat API. Both tables are filled once in the static block, and
 * NUMBERS must be set before STRINGS because initStrings and both decoders read it.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.minecraft.server.v1_15_R1.IChatBaseComponent;
import net.minecraft.server.v1_15_R1.IChatBaseComponent.ChatSerializer;
import net.minecraft.server.v1_15_R1.PacketPlayOutTitle;
import net.minecraft.server.v1_15_R1.PacketPlayOutTitle.EnumTitleAction;
import net.minecraft.server.v1_15_R1.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Implementação dos métodos compatíveis com a versão v1_15_R1
 */
public class NMS_v1_15_R1 implements NMS {

	/**
	 * Index and mode table. After initNumbers, entries 1 to 3 hold 1, 2 and 3, and entry 0 works
	 * out to 0 because its expression ANDs a value with its own complement, here 0x53 & ~0x53.
	 */
	private static final int[] NUMBERS = new int[5];
	/**
	 * Slots 0 and 1 go before and after the subtitle text, and slots 2 and 3 go before and after
	 * the title text in sendTitle.
	 */
	private static final String[] STRINGS = new String[4];

	static {
		// Runs first so that the STRINGS[NUMBERS[i]] assignments in initStrings land in slots 0 to
		// 3; with NUMBERS still all zero, every assignment would overwrite slot 0.
		initNumbers();
		initStrings();
	}

	/**
	 * The times packet goes first so the fade-in, stay and fade-out values are in place for the
	 * text packets that follow. A null title or subtitle skips only its own packet, and the
	 * subtitle is sent before the title.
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
		// Builds components from the plain message and lets Spigot deliver them in the action-bar
		// slot, with no packet handling here.
		player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new ComponentBuilder(message).create());		
	}

	private static boolean isLess(int index, int length) {
		return index < length;
	}

	// Decodes Base64 text and XORs it with the key characters
	private static String decodeXor(String data, String key) {
		// The Base64 bytes are read back as UTF-8 text before the XOR, so the key is applied per
		// char, not per byte.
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
			// The key repeats: data char i is XORed with key char i mod key length, so with a
			// 3-char key the fourth data char uses key char 0 again.
			builder.append((char) (current ^ keyChars[keyIndex % keyChars.length]));
			"".length();
			keyIndex++;
			index++;
			"".length();
			if (-" ".length() != -" ".length())
				return null;
		}
		return String.valueOf(builder);
	}

	// Decrypts Base64 text with a key derived from the digest of the given key
	private static String decodeCipher(String data, String key) {
		// Any failure, from the digest or cipher lookup through decryption, is printed and turned
		// into a null result, which initStrings stores as is.
		try {
			SecretKeySpec secretKey = new SecretKeySpec(
					MessageDigest.getInstance("")
							.digest(key.getBytes(StandardCharsets.UTF_8)),
					"");
			Cipher cipher = Cipher.getInstance("");
			// NUMBERS[2] is 2, the value of Cipher.DECRYPT_MODE, so this cipher decrypts.
			cipher.init(NUMBERS[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder()
					.decode(data.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	private static void initStrings() {
		STRINGS[NUMBERS[0]] = decodeXor("", "");
		STRINGS[NUMBERS[1]] = decodeCipher("", "");
		STRINGS[NUMBERS[2]] = decodeCipher("", "");
		STRINGS[NUMBERS[3]] = decodeCipher("", "");
	}

	private static void initNumbers() {
		NUMBERS[0] = (0x71 ^ 0x25 ^ (0x3C ^ 0x3B)) & (1 ^ 0x16 ^ (0xD9 ^ 0x9D) ^ -" ".length());
		NUMBERS[1] = " ".length();
		NUMBERS[2] = "  ".length();
		NUMBERS[3] = "   ".length();
		NUMBERS[4] = 0x9D ^ 0x99;
	}

}
