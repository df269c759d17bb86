/*
 * Cancels chat commands that match a configured block list for players who lack a bypass
 * permission and operator status. It can play a sound to the sender, tells them the command was
 * refused, and relays a notice to every online player holding a notify permission or operator
 * status. The static block fills constantInts before constantStrings. Every config path,
 * permission node and message key used here is taken from constantStrings through an index in
 * constantInts, so both arrays are ready before any instance is built. Sound, volume and pitch are
 * read once, in the constructor.
 */
package org.mellavel.coder.spcore.listeners;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.SPCore;
import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.utility.StringUtil;
import com.cryptomorin.xseries.XSound;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerListener implements Listener {

    /**
     * Plugin handle; the config and language files are fetched from it on every command event
     * rather than cached.
     */
    private final SPCore spc;
    /**
     * Resolved once at construction; it falls back to the player-death sound when the configured
     * name matches no XSound entry.
     */
    private final Sound sound;
    /**
     * Volume and pitch are read with getInt, so they are whole numbers widened to float when
     * passed to playSound.
     */
    private final int vol;

    // STRING CONSTANTS
    private static String[] constantStrings;
    // INT CONSTANTS
    private static int[] constantInts;
    private final int pitch;

    public PlayerListener(SPCore spc) {
        // matchXSound gives an empty Optional for an unknown name, which selects the fallback
        // branch instead of failing construction.
        Optional<XSound> xSound = XSound.matchXSound(spc.getConfig().getString(constantStrings[constantInts[0]]));
        if(xSound.isPresent()) {
            sound = xSound.get().parseSound();
        } else {
            sound = XSound.ENTITY_PLAYER_DEATH.parseSound();
        }
        vol = spc.getConfig().getInt(constantStrings[constantInts[1]]);
        pitch = spc.getConfig().getInt(constantStrings[constantInts[2]]);
        this.spc = spc;
    }


    @EventHandler
    public void onCmdBlock(PlayerCommandPreprocessEvent event) {
        FileConfiguration config = spc.getConfig();
        FileConfiguration lang = spc.getLang();
        Player player = event.getPlayer();
        if (config.getBoolean(constantStrings[constantInts[3]])) {
            // A player with the bypass permission or operator status skips the block list
            // entirely.
            if (!(player.hasPermission(constantStrings[constantInts[4]]) || player.isOp())) {
                List<String> commands = config.getStringList(constantStrings[constantInts[5]]);
                //check each command if they are blocked or not
                for (int i = constantInts[0]; i < commands.size(); ++i) {
                    String blocked = commands.get(i);
                    // Appending a space to both sides makes this a case-insensitive whole-word
                    // prefix test. For the entry "/pl", "/PL list" compares "/PL " with "/pl " and
                    // matches, and a bare "/pl" becomes "/pl " and matches too. "/plugins"
                    // compares "/plu" with "/pl " and does not match. Entries need the leading
                    // slash, because getMessage includes it.
                    if ((event.getMessage() + " ").regionMatches(true, 0, blocked + " ", 0, blocked.length() + 1)) {
                        // constantInts[1] is " ".length(), which is 1, so a matched command is
                        // always cancelled.
                        event.setCancelled(constantInts[1] != 0);
                        //play sound
                        if (config.getBoolean(constantStrings[constantInts[6]])) {
                            playSound(player);
                        }
                        player.sendMessage(Msg.color(lang.getString(constantStrings[constantInts[7]])));
                        String msg = lang.getString(constantStrings[constantInts[8]]);
                        // The token is replaced with the whole raw command line, arguments
                        // included, before the sender's placeholders are filled. Coloring then
                        // happens per recipient inside the loop.
                        msg = msg.replace(constantStrings[constantInts[9]], event.getMessage());
                        msg = StringUtil.setPlaceholders(msg, player);
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            // The sender also receives the notice if they hold the notify
                            // permission.
                            if (online.hasPermission(constantStrings[constantInts[10]]) || online.isOp()) {
                                online.sendMessage(Msg.color(msg));
                            }
                        }

                    }
                }
            }
        }
    }
    private void playSound(Player p) {
        // Player.playSound is heard only by that player, at their current location.
        p.playSound(p.getLocation(), getSound(), getVol(), getPitch());
    }

    private Sound getSound() {
        return sound;
    }

    private int getPitch() {
        return pitch;
    }

    private int getVol() {
        return vol;
    }


    private static void initStringConstants() {
        // constantInts[11] is 0x25 ^ 0x2e = 11, matching slots 0 to 10. The two cipher-based
        // decoders return null when they throw.
        constantStrings = new String[constantInts[11]];
        constantStrings[constantInts[0]] = decryptWithDigestKey("", "");
        constantStrings[constantInts[1]] = decryptDesString("", "");
        constantStrings[constantInts[2]] = xorDecodeString("", "");
        constantStrings[constantInts[3]] = xorDecodeString("", "");
        constantStrings[constantInts[4]] = decryptDesString("", "");
        constantStrings[constantInts[5]] = decryptDesString("", "");
        constantStrings[constantInts[6]] = xorDecodeString("", "");
        constantStrings[constantInts[7]] = decryptDesString("", "");
        constantStrings[constantInts[8]] = decryptWithDigestKey("", "");
        constantStrings[constantInts[9]] = xorDecodeString("", "");
        constantStrings[constantInts[10]] = decryptDesString("", "");
    }

    private static void initIntConstants(){
        // Twelve slots. Slot 6 is (91+157-130+41) ^ (30+115-113+121) because + binds tighter than
        // ^, which gives 159 ^ 153 = 6. Slot 2 is 2, the value of Cipher.DECRYPT_MODE. Slot 8 is
        // 0x48 ^ 0x40 = 8, the DES key length in bytes.
        constantInts = new int[12];
        constantInts[0] = (0x13 ^ 0x16) & ~(0x7a ^ 0x7f);
        constantInts[1] = " ".length();
        constantInts[2] = "  ".length();
        constantInts[3] = "   ".length();
        constantInts[4] = 0xc0 ^ 0xc4;
        constantInts[5] = 0x9b ^ 0x80 ^ (0x3a ^ 0x24);
        constantInts[6] = 91 + 157 - 130 + 41 ^ 30 + 115 - 113 + 121;
        constantInts[7] = 4 ^ 3;
        constantInts[8] = 0x4b ^ 3 ^ (0xfd ^ 0xbd);
        constantInts[9] = 0x29 ^ 0x20;
        constantInts[10] = 0x7d ^ 0x77;
        constantInts[11] = 0x25 ^ 0x2e;
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String xorDecodeString(String encrypted, String key) {
        // The decoded bytes are read as UTF-8 text first, so the XOR works on chars rather than
        // raw bytes. With a two-char key, the third char reuses key[0], because 2 % 2 is 0.
        String decoded =
                new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder value = new StringBuilder();
        char[] chars = key.toCharArray();
        int counter = 0;
        for (char c : decoded.toCharArray())
            value.append((char) (c ^ chars[counter++ % chars.length]));
        return String.valueOf(value);
    }

    /**
     * Hashes the key string and uses the whole digest as the secret key. It then Base64-decodes
     * the data, decrypts it in the mode constantInts[2] and reads the result as UTF-8. The one
     * string s names both the digest and the cipher. Any exception is printed and yields null.
     */
    private static String decryptWithDigestKey(String data, String key) {
        try {
            String s = "";
            SecretKeySpec sks = new SecretKeySpec(
                    MessageDigest.getInstance(s)
                            .digest(key.getBytes(StandardCharsets.UTF_8)), ""
            );

            Cipher cipher = Cipher.getInstance(s);
            cipher.init(constantInts[2], sks);
            String decrypted =
                    new String(cipher.doFinal(Base64.getDecoder()
                            .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            String result = decrypted;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // DES key is the first 8 bytes of the key's digest
    private static String decryptDesString(String encrypted, String key) {
        try {
            String algorithm = "";
            // The cipher is fixed to DES here, while failures are handled as in
            // decryptWithDigestKey.
            SecretKeySpec sks =
                    new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(algorithm)
                            .digest(key.getBytes(StandardCharsets.UTF_8)), constantInts[8]), "DES");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constantInts[2], sks);
            String s = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            String result = s;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    static {
        // Order matters: initStringConstants sizes and indexes its array with constantInts, and
        // the decoders read constantInts[2] and [8].
        PlayerListener.initIntConstants();
        PlayerListener.initStringConstants();
    }
}
