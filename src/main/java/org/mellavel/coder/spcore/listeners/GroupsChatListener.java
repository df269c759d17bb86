/*
 * Formats player chat by the sender's primary permission group and limits how often players may
 * chat. The constructor reads a sound, a volume and a pitch from the plugin config once. Each chat
 * event then reads the config and lang files again. Players with a bypass permission or op skip
 * the cooldown. Other players are either blocked with a cooldown message and an optional sound
 * while their cooldown runs, or have a new cooldown started and their message formatted. Config
 * keys, permissions and tokens are looked up in a static string table that the static initializer
 * fills before any instance is built.
 */
package org.mellavel.coder.spcore.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.utility.StringUtil;
import com.cryptomorin.xseries.XSound;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class GroupsChatListener implements Listener {

	/**
	 * Pitch and volume are read with getInt and widen to floats when passed to playSound.
	 */
	private final int pitch;
	private final Sound sound;
	private final int vol;

	private final SPCore spc;


	
	public GroupsChatListener (SPCore plugin) {
		
        // When the configured name matches no XSound, the Optional is empty and the note block
        // pling sound is used.
        Optional<XSound> sound = XSound.matchXSound(plugin.getConfig().getString(stringConstants[intConstants[0]]));
        
        if(sound.isPresent()) {
            this.sound = sound.get().parseSound();
        }
        else {
            this.sound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
        }
		
		this.vol = plugin.getConfig().getInt(stringConstants[intConstants[1]]);
		this.pitch = plugin.getConfig().getInt(stringConstants[intConstants[2]]);
		
		this.spc = plugin;
	}

	/**
	 * Runs for every chat event. When the groups flag in config is false it does nothing, so the
	 * event keeps the server's default format.
	 */
	@EventHandler
	public void onChatGroup (AsyncPlayerChatEvent e) {
		final Player pl = e.getPlayer();
		final FileConfiguration config = spc.getConfig();
		final FileConfiguration lang = spc.getLang();
		
		boolean useGroups = config.getBoolean(stringConstants[intConstants[3]]);
		
		if (useGroups) {
			boolean canBypassCooldown = pl.hasPermission(stringConstants[intConstants[4]]);
			boolean playerOps = pl.isOp();
			if (canBypassCooldown || playerOps) {
				// Players with the bypass permission or op skip the chat cooldown
				String groupPrimary = spc.permission.getPrimaryGroup(pl);
				
				boolean canColorChat = pl.hasPermission(stringConstants[intConstants[5]]);
				playerOps = pl.isOp();
				if (canColorChat || playerOps) {
					e.setMessage(Msg.color(e.getMessage()));
				}
				// This starting value is always replaced by one of the two branches below.
				String format = stringConstants[intConstants[6]];

				// A group gets its own format only when a config section named by the prefix plus
				// the group name exists; otherwise the default format key is read.
				if (config.getConfigurationSection(stringConstants[intConstants[7]] + groupPrimary) != null) {
					format = config.getString(stringConstants[intConstants[8]] + groupPrimary + stringConstants[intConstants[9]]);
				} else {
					format = config.getString(stringConstants[intConstants[10]]);
				}

				// The chat event's format is applied with String.format, where %2$s is the
				// message, so the message text is inserted only after the player's placeholders
				// are expanded. Color codes are applied last, so colors produced by placeholders
				// also take effect.
				format = format.replace(stringConstants[intConstants[11]], "%2$s");
				format = StringUtil.setPlaceholders(format, pl);
				format = PlaceholderAPI.setPlaceholders(pl, format);
				
				format = Msg.color(format);
				e.setFormat(format);
			}else if (spc.getCooldownsChat().hasCooldown(pl.getUniqueId().toString())) {

				// intConstants[1] is 1, so this always cancels the message.
				e.setCancelled(intConstants[1] != 0);

				String cooldownMsg = lang.getString(stringConstants[intConstants[12]]);
				// The token in the lang message is replaced by whatever getCooldown reports for
				// this player.
				cooldownMsg = cooldownMsg.replace(stringConstants[intConstants[13]],
						String.valueOf(spc.getCooldownsChat().getCooldown(pl.getUniqueId().toString())));

				if (config.getBoolean(stringConstants[intConstants[14]])) {
					this.playSound(pl);
				}

				pl.sendMessage(Msg.color(cooldownMsg));

			} else {
				// The cooldown starts before formatting, so this player's next message within the
				// period takes the cancel branch above.
				spc.getCooldownsChat().setCooldown(pl.getUniqueId().toString());


				String groupPrimary = spc.permission.getPrimaryGroup(pl);
				boolean canColorChat = pl.hasPermission(stringConstants[intConstants[15]]);
				playerOps = pl.isOp();
				if (canColorChat || playerOps) {
					e.setMessage(Msg.color(e.getMessage()));
				}
				
				// The steps from here on repeat the bypass path, using their own table slots.
				String format = stringConstants[intConstants[16]];

				if (config.getConfigurationSection(stringConstants[intConstants[17]] + groupPrimary) != null) {
					format = config.getString(stringConstants[intConstants[18]] + groupPrimary + stringConstants[intConstants[19]]);
				} else {
					format = config.getString(stringConstants[intConstants[20]]);
				}

				format = format.replace(stringConstants[intConstants[21]], "%2$s");
				format = StringUtil.setPlaceholders(format, pl);
				format = PlaceholderAPI.setPlaceholders(pl, format);

				format = Msg.color(format);
				e.setFormat(format);
			}
		}
	}
	
	/**
	 * Player.playSound plays only for this player, at their location.
	 */
	private void playSound (Player player) {
	    player.playSound(player.getLocation(), this.getSound(), getVol(), getPitch());
	}

	public int getPitch() { return pitch;
	}

	private Sound getSound() {
		return this.sound;
	}

	public int getVol() { return vol;
	}
	/**
	 * Holds 22 entries, set once at class load and read through intConstants indices.
	 */
	private static String[] stringConstants;

	private static int[] intConstants;

	static {
		// The int table must be filled first, because initStringConstants sizes its array from
		// intConstants[22] and desDecrypt reads intConstants[8].
		initIntConstants();
		initStringConstants();
	}

	/**
	 * Serves as the loop condition in xorDecode.
	 */
	private static boolean isLessThan(int value1, int value2) { return value1 < value2; }

	private static void initIntConstants() {
		// Each slot holds its own index
		intConstants = new int[23];
		intConstants[0] = 0;
		intConstants[1] = 1;
		intConstants[2] = 2;
		intConstants[3] = 3;
		intConstants[4] = 4;
		intConstants[5] = 5;
		intConstants[6] = 6;
		intConstants[7] = 7;
		intConstants[8] = 8;
		intConstants[9] = 9;
		intConstants[10] = 10;
		intConstants[11] = 11;
		intConstants[12] = 12;
		intConstants[13] = 13;
		intConstants[14] = 14;
		intConstants[15] = 15;
		intConstants[16] = 16;
		intConstants[17] = 17;
		intConstants[18] = 18;
		intConstants[19] = 19;
		intConstants[20] = 20;
		intConstants[21] = 21;
		// Slot 22 is never used as a string index; it gives the string table its length.
		intConstants[22] = 22;
	}
	
	private static void initStringConstants() {
		// Slot 0 is filled first, then the pre-increment fills slots 1 to 21, so all 22 slots
		// match the array length.
		int stringCount = 0;
		stringConstants = new String[intConstants[22]];
		stringConstants[stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = xorDecode("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = xorDecode("", "");
		stringConstants[++stringCount] = xorDecode("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = xorDecode("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = xorDecode("", "");
		stringConstants[++stringCount] = decryptAlt("", "");
		stringConstants[++stringCount] = desDecrypt("", "");
		stringConstants[++stringCount] = xorDecode("", "");

	}
	
	/**
	 * Hashes the key with a MessageDigest and uses the digest bytes as the cipher key. It then
	 * Base64-decodes the text, decrypts it and reads the result as UTF-8. Any exception prints a
	 * stack trace and returns null, which leaves that table slot null.
	 */
	private static String decryptAlt(String text, String secretKey) {
	    try {
	        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");
	        final Cipher cipher = Cipher.getInstance("");
	        cipher.init(Cipher.DECRYPT_MODE, key);
	        return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	/**
	 * Works like decryptAlt but cuts the digest to intConstants[8], which is 8 bytes, the key
	 * length DES requires.
	 */
	private static String desDecrypt(String text, String secretKey) {
	    try {
	        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key);
	        return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	/**
	 * Base64-decodes str into UTF-8 text, then XORs each char with a key char, cycling through the
	 * key. For example, a 3-char key applied to 5 chars uses key positions 0, 1, 2, 0, 1.
	 */
	private static String xorDecode(final String str, final String key) {
		String originalString = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder decoded = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int remainder = intConstants[0];
		final char[] toCharArray = originalString.toCharArray();
		int n2 = toCharArray.length;
		int i = intConstants[0];
		while (isLessThan(i, n2)) {
			final char c = toCharArray[i];
			// remainder and i advance together, so the modulo wraps the key index once it passes
			// the key length.
			decoded.append((char)(c ^ keyChars[remainder++ % keyChars.length]));
			++i;
		}
		return String.valueOf(decoded);
	}
}
