/*
 * Handles a player command that teleports the sender to another online player, gated by a
 * permission-or-op check, a per-player cooldown and messages read from the plugin's lang file. The
 * constructor resolves two sounds plus a volume and pitch from the config once, and onCommand
 * plays those sounds on the denied and cooldown paths when config flags allow. Every config and
 * lang key, permission node and placeholder comes from a static strings table indexed through a
 * static ints table, both filled by the static initializer before any instance exists.
 */
package org.mellavel.coder.spcore.commands;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import com.cryptomorin.xseries.XSound;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class TeleportCommand implements CommandExecutor
{
	private final SPCore plugin;
	/**
	 * Played when the permission check fails; cooldownSound is played when the sender is still on
	 * cooldown.
	 */
	private final Sound sound;
	private final Sound cooldownSound;
	/**
	 * Read with getInt, so a missing key yields 0; vol and pitch are widened to float when passed
	 * to playSound.
	 */
	private final int vol;
	private final int pitch;

	public TeleportCommand(final SPCore plugin) {
		final Optional<XSound> configuredSound = XSound.matchXSound(plugin.getConfig().getString(TeleportCommand.strings[TeleportCommand.ints[0]]));
		final Optional<XSound> configuredCooldownSound = XSound.matchXSound(plugin.getConfig().getString(TeleportCommand.strings[TeleportCommand.ints[1]]));
		// Both sounds fall back together: if either configured name fails to match an XSound, the
		// other match is discarded too and both defaults are used.
		if (!configuredSound.isPresent() || !configuredCooldownSound.isPresent()) {
			this.sound = XSound.ENTITY_ITEM_BREAK.parseSound();
			this.cooldownSound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
		}
		else {
			this.sound = configuredSound.get().parseSound();
			this.cooldownSound = configuredCooldownSound.get().parseSound();
		}
		this.vol = plugin.getConfig().getInt(TeleportCommand.strings[TeleportCommand.ints[2]]);
		this.pitch = plugin.getConfig().getInt(TeleportCommand.strings[TeleportCommand.ints[3]]);
		this.plugin = plugin;
	}

	/**
	 * Player.playSound sends the sound only to that player, at their own location; both helpers
	 * share the same volume and pitch.
	 */
	private void playSound(final Player player) {
		player.playSound(player.getLocation(), this.getSound(), this.getVol(), this.getPitch());
	}

	private void playCooldownSound(final Player player) {
		player.playSound(player.getLocation(), this.getCooldownSound(), this.getVol(), this.getPitch());
	}

	private Sound getSound() {
		return this.sound;
	}

	private Sound getCooldownSound() {
		return this.cooldownSound;
	}

	private int getVol() {
		return this.vol;
	}

	private int getPitch() {
		return this.pitch;
	}

	@Override
	public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
		final FileConfiguration config = this.plugin.getConfig();
		final FileConfiguration lang = this.plugin.getLang();
		if (sender instanceof Player) {
			final Player p = (Player)sender;
			// Ops pass even without the permission node; a denied sender gets the lang message
			// with one placeholder replaced, the optional sound first, then the text.
			if (!p.hasPermission(TeleportCommand.strings[TeleportCommand.ints[4]]) && !p.isOp()) {
				String message = lang.getString(TeleportCommand.strings[TeleportCommand.ints[12]]);
				message = message.replace(TeleportCommand.strings[TeleportCommand.ints[13]], TeleportCommand.strings[TeleportCommand.ints[14]]);
				if (config.getBoolean(TeleportCommand.strings[TeleportCommand.ints[15]])) {
					this.playSound(p);
				}
				p.sendMessage(Msg.color(message));
				// The boolean goes back to Bukkit, which sends the command's usage text when it is
				// false.
				return TeleportCommand.ints[0] != 0;
			}
			// Only one element of args is read below, so any extra arguments are ignored.
			if (args.length == 0) {
				p.sendMessage(Msg.color(lang.getString(TeleportCommand.strings[TeleportCommand.ints[5]])));
				return TeleportCommand.ints[1] != 0;
			}
			// Bukkit's name lookup only finds online players and returns null otherwise, which the
			// next check turns into a lang message.
			final Player target = Bukkit.getServer().getPlayer(args[TeleportCommand.ints[0]]);
			if (target == null) {
				p.sendMessage(Msg.color(lang.getString(TeleportCommand.strings[TeleportCommand.ints[6]])));
				return TeleportCommand.ints[1] != 0;
			}
			// Cooldowns are keyed by the sender's UUID string; the value from getCooldown is
			// substituted into the message as plain text.
			if (this.plugin.getCooldownsCMD().hasCooldown(p.getUniqueId().toString())) {
				String cooldownMessage = lang.getString(TeleportCommand.strings[TeleportCommand.ints[7]]);
				cooldownMessage = cooldownMessage.replace(TeleportCommand.strings[TeleportCommand.ints[8]], String.valueOf(this.plugin.getCooldownsCMD().getCooldown(p.getUniqueId().toString())));
				if (config.getBoolean(TeleportCommand.strings[TeleportCommand.ints[9]])) {
					this.playCooldownSound(p);
				}
				p.sendMessage(Msg.color(cooldownMessage));
				return TeleportCommand.ints[1] != 0;
			}
			// The cooldown starts here, before the teleport and whatever its boolean result, and
			// is never set on any of the earlier rejection paths.
			this.plugin.getCooldownsCMD().setCooldown(p.getUniqueId().toString());
			p.teleport(target.getLocation());
			String message = lang.getString(TeleportCommand.strings[TeleportCommand.ints[10]]);
			// The target's current name fills the placeholder, so the message names whoever was
			// matched by the lookup.
			message = message.replace(TeleportCommand.strings[TeleportCommand.ints[11]], target.getName());
			p.sendMessage(Msg.color(message));
			return TeleportCommand.ints[1] != 0;
		}
		else {
			// Non-player senders such as the console only get a lang message; nothing is
			// teleported and no cooldown is touched.
			sender.sendMessage(Msg.color(lang.getString(TeleportCommand.strings[TeleportCommand.ints[16]])));
			return TeleportCommand.ints[0] != 0;
		}
	}

	private static boolean isLessThan(final int n, final int n2) {
		return n < n2;
	}

	// Builds the index table and the encoded config/lang keys.
	static {
		initInts();
		initStrings();
	}

	private static void initInts() {
		ints = new int[18];
		TeleportCommand.ints[0] = (0xba ^ 0x87) & ~(0xbe ^ 0x83);
		TeleportCommand.ints[1] = " ".length();
		TeleportCommand.ints[2] = "  ".length();
		TeleportCommand.ints[3] = "   ".length();
		TeleportCommand.ints[4] = 123 + 54 - 43 + 26 ^ 98 + 151 - 227 + 142;
		TeleportCommand.ints[5] = 0xb ^ 0xe;
		TeleportCommand.ints[6] = 0x7d ^ 0x7b;
		TeleportCommand.ints[7] = 61 + 34 - 77 + 132 ^ 76 + 111 - 156 + 114;
		TeleportCommand.ints[8] = 0x5f ^ 0x57;
		TeleportCommand.ints[9] = 0xd8 ^ 0x9b ^ (0xd3 ^ 0x99);
		TeleportCommand.ints[10] = 0xa9 ^ 0xa3;
		TeleportCommand.ints[11] = 0x24 ^ 0x2f;
		TeleportCommand.ints[12] = 0x42 ^ 0x5e ^ (0x30 ^ 0x20);
		TeleportCommand.ints[13] = 13 + 120 - 117 + 149 ^ 25 + 43 - -95 + 5;
		TeleportCommand.ints[14] = 0x2f ^ 0x62 ^ (0x43 ^ 0);
		TeleportCommand.ints[15] = 7 ^ 0x1b ^ (0x8b ^ 0x98);
		TeleportCommand.ints[16] = "  ".length() ^ (0x9a ^ 0x88);
		TeleportCommand.ints[17] = 119 + 129 - 166 + 53 ^ 12 + 101 - 8 + 45;
	}

	/**
	 * Hashes the key string, keeps only the leading bytes of the digest as the key, Base64-decodes
	 * the input and runs it through the cipher, reading the result as UTF-8. Any exception is
	 * printed and turns into a null entry in the strings table.
	 */
	private static String decryptDes(final String input, final String key) {
		try {
			final SecretKeySpec specKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), TeleportCommand.ints[8]), "DES");
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(TeleportCommand.ints[2], specKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Same steps as decryptDes, except the whole digest becomes the key instead of a truncated
	 * copy.
	 */
	private static String decryptDesEmpty(final String input, final String key) {
		try {
			final SecretKeySpec specKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
			final Cipher cipher = Cipher.getInstance("");
			cipher.init(TeleportCommand.ints[2], specKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Base64-decodes the input, then XORs each character with the key's characters in a repeating
	 * cycle: with key "ab", characters 0, 1 and 2 use a, b and a. An empty key with non-empty
	 * input throws ArithmeticException from the modulo.
	 */
	private static String decryptXor(String input, final String key) {
		input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		final StringBuilder stringBuilder = new StringBuilder();
		final char[] keyChar = key.toCharArray();
		int j = TeleportCommand.ints[0];
		final char[] charArray = input.toCharArray();
		final int len$ = charArray.length;
		int i$ = TeleportCommand.ints[0];
		while (isLessThan(i$, len$)) {
			final char c = charArray[i$];
			stringBuilder.append((char)(c ^ keyChar[j % keyChar.length]));
			"".length();
			++j;
			++i$;
			"".length();
			if (((0x66 ^ 0x7b) & ~(0x41 ^ 0x5c)) != 0) {
				return null;
			}
		}
		return String.valueOf(stringBuilder);
	}

	/**
	 * The array size and every slot index come from ints, so both tables must be kept in step when
	 * a key is added or moved.
	 */
	private static void initStrings() {
		TeleportCommand.strings = new String[TeleportCommand.ints[17]];
		TeleportCommand.strings[TeleportCommand.ints[0]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[1]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[2]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[3]] = decryptDesEmpty("", "");
		TeleportCommand.strings[TeleportCommand.ints[4]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[5]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[6]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[7]] = decryptXor("", "");
		TeleportCommand.strings[TeleportCommand.ints[8]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[9]] = decryptDesEmpty("", "");
		TeleportCommand.strings[TeleportCommand.ints[10]] = decryptDes("", "");
		TeleportCommand.strings[TeleportCommand.ints[11]] = decryptXor("", "");
		TeleportCommand.strings[TeleportCommand.ints[12]] = decryptDesEmpty("", "");
		TeleportCommand.strings[TeleportCommand.ints[13]] = decryptXor("", "");
		TeleportCommand.strings[TeleportCommand.ints[14]] = decryptDesEmpty("", "");
		TeleportCommand.strings[TeleportCommand.ints[15]] = decryptXor("", "");
		TeleportCommand.strings[TeleportCommand.ints[16]] = decryptDesEmpty("", "");
	}

	private static int[] ints;
	private static String[] strings;
}
