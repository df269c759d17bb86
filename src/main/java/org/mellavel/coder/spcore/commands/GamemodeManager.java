/*
 * Handles a player command that switches the sender's game mode to survival, creative, adventure
 * or spectator, gated by a permission node or operator status and by a per-player cooldown. The
 * constructor reads three sound names, a volume and a pitch from the plugin config once; every
 * later sound reuses those values. At run time, onCommand turns literals into config keys,
 * language keys, the permission node, argument aliases and placeholder tokens through three static
 * decoding helpers. It then looks up messages in the language file and reads and sets cooldowns
 * through spc.getCooldownsCMD(), keyed by the player's UUID string.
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
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Bukkit command executor; all its state is fixed in the constructor, so one instance can serve
 * every call of the command.
 */
public class GamemodeManager implements CommandExecutor
{

    /**
     * Played after a successful game mode change, when the matching config flag is true.
     */
    private final Sound successSound;
    /**
     * Played when a request is refused because the player's cooldown has not run out.
     */
    private final Sound cooldownSound;

    /**
     * Source of both the main config and the language file, read fresh on every command so
     * reloaded values take effect.
     */
    private final SPCore spc;
    /**
     * Read with getInt, so it is a whole number; it widens to the float that Player.playSound
     * takes, and a missing key gives 0.
     */
    private final int vol;
    private final int pitch;

    /**
     * Played to a player who lacks both the permission and operator status.
     */
    private final Sound sound;

    /**
     * Resolves the three configured sound names with XSound.matchXSound, which yields an empty
     * Optional when a name does not match a known sound.
     */
    public GamemodeManager(SPCore spc)
    {
        Optional<XSound> configuredSound = XSound.matchXSound(spc.getConfig().getString(GamemodeManager.decodeXor("", "")));
        Optional<XSound> configuredSuccessSound = XSound.matchXSound(spc.getConfig().getString(GamemodeManager.decryptWithDigest("", "")));
        Optional<XSound> configuredCooldownSound = XSound.matchXSound(spc.getConfig().getString(decryptWithDigest("", "")));

        // All three sounds fall back together: if even one name fails to match, the other two
        // configured sounds are dropped as well and the three defaults below are used.
        if (!configuredSound.isPresent() || !configuredSuccessSound.isPresent() || !configuredCooldownSound.isPresent()) {
            this.sound = XSound.ENTITY_ITEM_BREAK.parseSound();
            this.successSound = XSound.UI_BUTTON_CLICK.parseSound();
            this.cooldownSound = XSound.BLOCK_NOTE_BLOCK_PLING.parseSound();
        } else {
            this.sound = configuredSound.get().parseSound();
            this.successSound = configuredSuccessSound.get().parseSound();
            this.cooldownSound = configuredCooldownSound.get().parseSound();
        }
        // Volume and pitch are shared by all three sounds; Bukkit's getInt returns 0 for a missing
        // key.
        this.vol = spc.getConfig().getInt(GamemodeManager.decryptWithDigest("", ""));
        this.pitch = spc.getConfig().getInt(GamemodeManager.decryptDes("", ""));
        // Stored last; the constructor itself reads config through the parameter, not the field.
        this.spc = spc;
    }

    private int getPitch()
    {
        return this.pitch;
    }

    private Sound getSuccessSound()
    {
        return this.successSound;
    }

    /**
     * Uses the player's current location, so only that player hears the sound where they stand.
     */
    private void playSound(Player p)
    {
        p.playSound(p.getLocation(), this.getSound(), this.getVol(), this.getPitch());
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String str, String key)
    {
        // The Base64 payload is decoded to bytes and read back as UTF-8 text before the XOR step,
        // so the XOR runs over chars, not raw bytes.
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder encoded = new StringBuilder();
        char[] chars = key.toCharArray();
        int j = 0;

        for (char c : str.toCharArray()) {
            // The key repeats by index modulo its length; with a 3-char key, the fifth char (j =
            // 4) is XORed with key char 1.
            encoded.append((char) (c ^ chars[j % chars.length]));
            ++j;
        }

        return String.valueOf(encoded);
    }

    private Sound getSound()
    {
        return this.sound;
    }

    private int getVol()
    {
        return this.vol;
    }

    private Sound getCooldownSound()
    {
        return this.cooldownSound;
    }

    private void playCooldownSound(Player p)
    {
        p.playSound(p.getLocation(), this.getCooldownSound(), this.getVol(), this.getPitch());
    }

    private void playSuccessSound(Player p)
    {
        p.playSound(p.getLocation(), this.getSuccessSound(), this.getVol(), this.getPitch());
    }

    // DES decryption with a key taken from the first 8 bytes of the key's digest
    private static String decryptDes(String cipherText, String key)
    {
        try {
            // Any exception in lookup, key setup or decryption is caught below, printed, and
            // turned into a null return.
            MessageDigest md = MessageDigest.getInstance("");

            byte[] digestOfPassword = md.digest(key.getBytes(StandardCharsets.UTF_8));
            // Arrays.copyOf truncates the digest, or pads it with zero bytes, to exactly 8 bytes,
            // the key length DES requires.
            digestOfPassword = Arrays.copyOf(digestOfPassword, 8);
            SecretKeySpec k = new SecretKeySpec(digestOfPassword, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // The value 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, k);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decryption with a key made from the full digest of the key string
    private static String decryptWithDigest(String cipherText, String key)
    {
        try
        {
            // Unlike decryptDes, the whole digest is the key, so its length must suit whatever
            // cipher algorithm is named.
            SecretKeySpec key1 = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(2, key1);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when the command was handled, including a cooldown refusal; returns false for
     * console senders, unknown arguments and denied players, which makes Bukkit also show the
     * command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        FileConfiguration config = spc.getConfig();
        FileConfiguration lang = spc.getLang();

        // Game modes apply only to players, so any other sender gets a language message and
        // nothing else happens.
        if (!(sender instanceof Player))
        {
            sender.sendMessage(Msg.color(lang.getString(GamemodeManager.decryptWithDigest("", ""))));
            return false;
        }

        Player p = (Player) sender;

        // Operator status alone is enough, even without the permission node.
        if (p.hasPermission(GamemodeManager.decryptDes("", "")) || p.isOp()) {

            // With no argument there is no mode to pick, so a help-style message is sent and the
            // call counts as handled.
            if (args.length == 0)
            {
                p.sendMessage(Msg.color(lang.getString(GamemodeManager.decryptDes("", ""))));
                return true;
            }

            // Each branch compares args[0] with three decoded aliases, one exact and two ignoring
            // case; the branches are tried in the order survival, creative, adventure, spectator,
            // and the first match wins.
            if (args[0].equals(GamemodeManager.decryptWithDigest("", "")) || args[0].equalsIgnoreCase(GamemodeManager.decryptWithDigest("", "") ) || args[0].equalsIgnoreCase(GamemodeManager.decryptWithDigest("", ""))) {

                // An active cooldown blocks the change entirely: the player gets the remaining
                // time and the game mode is left as it is.
                if (spc.getCooldownsCMD().hasCooldown(p.getUniqueId().toString()))
                {
                    String cooldownMessage = lang.getString(GamemodeManager.decryptDes("", ""));
                    // The placeholder token in the message is replaced with the value of
                    // getCooldown, turned into text by concatenation with an empty string.
                    cooldownMessage = cooldownMessage.replace(GamemodeManager.decryptDes("", ""), spc.getCooldownsCMD().getCooldown(p.getUniqueId().toString()) + "");
                    if (config.getBoolean(GamemodeManager.decodeXor("", ""))) {
                        this.playCooldownSound(p);
                    }
                    p.sendMessage(Msg.color(cooldownMessage));
                    return true;
                }

                // The cooldown is set before the mode changes and is restarted on every successful
                // use.
                spc.getCooldownsCMD().setCooldown(p.getUniqueId().toString());
                p.setGameMode(GameMode.SURVIVAL);

                // Each sound is guarded by its own config boolean, so sounds can be turned off
                // without affecting messages.
                if (config.getBoolean(decodeXor("", "")))
                {
                    this.playSuccessSound(p);
                }

                p.sendMessage(Msg.color(lang.getString(decryptWithDigest("", ""))));
                return true;

            }

            // Same flow as the survival branch, but for creative mode, with its own aliases and
            // language keys.
            if (args[0].equals(GamemodeManager.decodeXor("", "")) || args[0].equalsIgnoreCase(GamemodeManager.decryptDes("", "")) || args[0].equalsIgnoreCase(GamemodeManager.decryptDes("", ""))) {

                if (spc.getCooldownsCMD().hasCooldown(p.getUniqueId().toString()))
                {
                    String cooldownMessage = lang.getString(GamemodeManager.decryptWithDigest("", ""));
                    cooldownMessage = cooldownMessage.replace(GamemodeManager.decodeXor("", ""), spc.getCooldownsCMD().getCooldown(p.getUniqueId().toString()) + "");
                    if (config.getBoolean(GamemodeManager.decodeXor("", "")))
                    {
                        this.playCooldownSound(p);
                    }
                    p.sendMessage(Msg.color(cooldownMessage));
                    return true;
                }

                spc.getCooldownsCMD().setCooldown(p.getUniqueId().toString());
                p.setGameMode(GameMode.CREATIVE);

                if (config.getBoolean(GamemodeManager.decodeXor("", ""))) {
                    this.playSuccessSound(p);
                }

                    p.sendMessage(Msg.color(lang.getString(GamemodeManager.decodeXor("", ""))));
                return true;
            }

            // Same flow for adventure mode.
            if (args[0].equals(GamemodeManager.decryptWithDigest("", ""))
                    || args[0].equalsIgnoreCase(GamemodeManager.decryptWithDigest("", "")) || args[0].equalsIgnoreCase(GamemodeManager.decryptWithDigest("", ""))) {

                if (spc.getCooldownsCMD().hasCooldown(p.getUniqueId().toString()))
                {
                    String cooldownMessage = lang.getString(GamemodeManager.decryptWithDigest("", ""));
                    cooldownMessage = cooldownMessage.replace(GamemodeManager.decodeXor("", ""), spc.getCooldownsCMD().getCooldown(p.getUniqueId().toString()) + "");
                    if (config.getBoolean(GamemodeManager.decryptWithDigest("", "")))
                    {
                        this.playCooldownSound(p);
                    }

                    p.sendMessage(Msg.color(cooldownMessage));
                    return true;
                }

                spc.getCooldownsCMD().setCooldown(p.getUniqueId().toString());
                p.setGameMode(GameMode.ADVENTURE);

                if (config.getBoolean(GamemodeManager.decryptDes("", ""))) {
                    this.playSuccessSound(p);
                }
                p.sendMessage(Msg.color(lang.getString(GamemodeManager.decryptWithDigest("", ""))));
                return true;
            }

            // Same flow for spectator mode.
            if (args[0].equals(GamemodeManager.decryptDes("", "")) || args[0].equalsIgnoreCase(GamemodeManager.decryptWithDigest("", ""))
                    || args[0].equalsIgnoreCase(GamemodeManager.decryptDes("", ""))) {

                if (spc.getCooldownsCMD().hasCooldown(p.getUniqueId().toString()))
                {
                    String cooldownMessage = lang.getString(GamemodeManager.decryptDes("", ""));
                    cooldownMessage = cooldownMessage.replace(GamemodeManager.decryptWithDigest("", ""), spc.getCooldownsCMD().getCooldown(p.getUniqueId().toString()) + "");
                    if (config.getBoolean(GamemodeManager.decryptWithDigest("", "")))
                    {
                        this.playCooldownSound(p);
                    }
                    p.sendMessage(Msg.color(cooldownMessage));
                    return true;
                }

                spc.getCooldownsCMD().setCooldown(p.getUniqueId().toString());
                p.setGameMode(GameMode.SPECTATOR);

                if (config.getBoolean(GamemodeManager.decryptDes("", ""))) {
                    this.playSuccessSound(p);
                }

                p.sendMessage(Msg.color(lang.getString(GamemodeManager.decodeXor("", ""))));
                return true;
            }

            // Reached only when args[0] matched no alias; no cooldown is set and the mode is
            // unchanged.
            p.sendMessage(Msg.color(lang.getString(GamemodeManager.decryptDes("", ""))));
            return false;
        }

        // Denial path: a placeholder in the no-permission message is replaced with a second
        // decoded string before sending.
        String msg = lang.getString(GamemodeManager.decryptDes("", ""));
        msg = msg.replace(GamemodeManager.decodeXor("", ""), GamemodeManager.decodeXor("", ""));

        // Only this path plays the general sound field, not the success or cooldown sound.
        if (config.getBoolean(GamemodeManager.decryptWithDigest("", "")))
        {
            this.playSound(p);
        }

        p.sendMessage(Msg.color(msg));

        return false;
    }
}
