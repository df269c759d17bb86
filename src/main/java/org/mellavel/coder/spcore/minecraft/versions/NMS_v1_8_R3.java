package org.mellavel.coder.spcore.minecraft.versions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.IChatBaseComponent.ChatSerializer;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle.EnumTitleAction;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Implementação dos métodos compatíveis com a versão v1_8_R3
 */
public class NMS_v1_8_R3 implements NMS {

	private static final int[] NUMBERS = new int[8];
	private static final String[] STRINGS = new String[6];

	static {
		initNumbers();
		initStrings();
	}

	@Override
	public void sendActionBar(Player player, String message) {
		// Serialize the text
		message = STRINGS[NUMBERS[4]] + message + STRINGS[NUMBERS[5]];

		IChatBaseComponent component = ChatSerializer
				.a(message);

		PacketPlayOutChat packet = new PacketPlayOutChat(component, (byte) NUMBERS[2]);

		// Send the packet
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}

	// Decrypts Base64 text with DES, keyed by the truncated digest of the given key
	private static String decodeDes(String data, String key) {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(
					MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
					NUMBERS[7]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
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
		STRINGS[NUMBERS[0]] = decodeCipher("", "");
		STRINGS[NUMBERS[1]] = decodeCipher("", "");
		STRINGS[NUMBERS[2]] = decodeXor("", "");
		STRINGS[NUMBERS[3]] = decodeXor("", "");
		STRINGS[NUMBERS[4]] = decodeDes("", "");
		STRINGS[NUMBERS[5]] = decodeCipher("", "");
	}

	// Decrypts Base64 text with a key derived from the digest of the given key
	private static String decodeCipher(String data, String key) {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(
					MessageDigest.getInstance("")
							.digest(key.getBytes(StandardCharsets.UTF_8)),
					"");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(NUMBERS[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder()
					.decode(data.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	private static boolean isLess(int index, int length) {
		return index < length;
	}

	private static void initNumbers() {
		NUMBERS[0] = (0xAF ^ 0x89) & ~(0x69 ^ 0x4F);
		NUMBERS[1] = " ".length();
		NUMBERS[2] = "  ".length();
		NUMBERS[3] = "   ".length();
		NUMBERS[4] = 0x7C ^ 0x6F ^ (0xAB ^ 0xBC);
		NUMBERS[5] = 0x10 ^ 0x65 ^ (0xB5 ^ 0xC5);
		NUMBERS[6] = 0x1A ^ 0x1C;
		NUMBERS[7] = 0x94 ^ 0x9C;
	}

	// Decodes Base64 text and XORs it with the key characters
	private static String decodeXor(String data, String key) {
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
			builder.append((char) (current ^ keyChars[keyIndex % keyChars.length]));
			"".length();
			keyIndex++;
			index++;
			"".length();
			if ((0xB6 ^ 0xB2) == 0)
				return null;
		}
		return String.valueOf(builder);
	}

	@Override
	public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut) {

		// Get the player NMS connection
		PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().playerConnection;

		// The base time packet with the time values and no text
		PacketPlayOutTitle timePacket = new PacketPlayOutTitle(EnumTitleAction.TIMES, null, fadeIn, stay, fadeOut);

		// Send the time packet first
		playerConnection.sendPacket(timePacket);

		// If we have a subtitle, set it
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

		// If we have a title, set it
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

}
