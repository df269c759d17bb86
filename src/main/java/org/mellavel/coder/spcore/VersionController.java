/*
 * Works out which server build is running and picks the matching NMS implementation for the
 * plugin. A static block fills an identity table of ints and then a table of strings, each string
 * built by one of three decoding helpers; every later lookup goes through both tables. The
 * constructor reads the version token from the server class's package name and matches it against
 * the string table. A match either builds an NMS instance or logs a message and shuts the plugin
 * down.
 */
package org.mellavel.coder.spcore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.minecraft.NMS;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_10_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_11_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_12_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_13_R2;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_14_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_15_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_16_R3;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_17_R1;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_8_R3;
import org.mellavel.coder.spcore.minecraft.versions.NMS_v1_9_R2;
import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Built once with the plugin and then queried through get() for the version-specific NMS object.
 */
public class VersionController {
	
	/**
	 * Plugin handle passed to the scheduler and plugin manager when a version is rejected.
	 */
	private final SPCore spc;
    /**
     * Version token cut from the server package name in setupVersion; it is kept only as a field.
     */
    private String version;
    /**
     * Stays null in every branch that disables the plugin, including the exception path.
     */
    private NMS nms;
    private final ConsoleCommandSender log;
    /**
     * Holds 35 entries (indexes 0 to 34): split tokens and version keys first, then console
     * messages from index 19 on.
     */
    private static String[] stringConstants;
    /**
     * Each slot i holds i, for example intConstants[8] is 8, so every lookup through it is a plain
     * index.
     */
    private static int[] intConstants;
    
    static {
    	// Must run before initStringConstants, because that method and all three decoders read
    	// intConstants; swapping the calls would make the first lookup throw on a null array.
    	initIntConstants();
    	initStringConstants();
    }
    
    /**
     * Version detection runs inside construction, so the plugin may already be disabled by the
     * time the constructor returns.
     */
    public VersionController(SPCore plugin) {
        spc = plugin;
		this.log = Bukkit.getConsoleSender();
		// Runs after log is set, since every branch of setupVersion writes to it.
		setupVersion();
    }
    
    /**
     * Returns null when the version was unsupported or unparsable, so callers must check before
     * using it.
     */
    public NMS get() {
        return nms;
    }
    
    /**
     * Hashes the key text, fits the digest to a DES key, Base64-decodes the input and decrypts it
     * as UTF-8; any exception is printed and the method returns null.
     */
    private static String decryptDesWithKey(String encryptedText, String keyString) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            // intConstants[8] is 8, so the digest is cut to, or zero-padded to, the 8 bytes that a
            // DES key takes.
            byte[] key = Arrays.copyOf(md.digest(keyString.getBytes(StandardCharsets.UTF_8)), intConstants[8]);
            SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKey);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same steps as decryptDesWithKey, except that the full digest becomes the key with no
     * resizing and the algorithm names come from the literals in the calls.
     */
    private static String decryptDesBlankKey(String encryptedText, String keyString) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] key = md.digest(keyString.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(key, "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], secretKey);
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Sets version and, when the token matches a key, either builds nms or shuts the plugin down;
     * each outcome sends one colored console message.
     */
    private void setupVersion() {
    	try {
            // Swaps token 0 for token 1 in the package name, splits the result with token 2 as a
            // regex and keeps element 3; with fewer than four parts this throws and the catch
            // below handles it.
            version = Bukkit.getServer().getClass().getPackage().getName().replace(stringConstants[intConstants[0]], stringConstants[intConstants[1]]).split(stringConstants[intConstants[2]])[intConstants[3]];
            // Versions without an NMS implementation disable the plugin
            if (version.equals(stringConstants[intConstants[14]]) || version.equals(stringConstants[intConstants[15]])) {
                // Every rejecting branch follows the same order: log the message, cancel the
                // plugin's scheduled tasks, then disable the plugin.
                this.log.sendMessage(Msg.color(stringConstants[intConstants[19]]));
                Bukkit.getScheduler().cancelTasks(this.spc);
                Bukkit.getPluginManager().disablePlugin(this.spc);
            } else if (version.equals(stringConstants[intConstants[16]])) {
                // Each accepted branch builds one NMS class and logs its own message, indexes 20
                // to 32, paired in order with version keys 16, 18 and 3 to 13.
                this.nms = new NMS_v1_8_R3();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[20]]));
            } else if (version.equals(stringConstants[intConstants[17]])) {
                this.log.sendMessage(Msg.color(stringConstants[intConstants[21]]));
                Bukkit.getScheduler().cancelTasks(this.spc);
                Bukkit.getPluginManager().disablePlugin(this.spc);
            } else if (version.equals(stringConstants[intConstants[18]])) {
                this.nms = new NMS_v1_9_R2();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[22]]));
            } else if (version.equals(stringConstants[intConstants[3]])) {
                this.nms = new NMS_v1_10_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[23]]));
            } else if (version.equals(stringConstants[intConstants[4]])) {
                this.nms = new NMS_v1_11_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[24]]));
            } else if (version.equals(stringConstants[intConstants[5]])) {
                this.nms = new NMS_v1_12_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[25]]));
            } else if (version.equals(stringConstants[intConstants[6]])) {
                this.log.sendMessage(Msg.color(stringConstants[intConstants[26]]));
                Bukkit.getScheduler().cancelTasks(this.spc);
                Bukkit.getPluginManager().disablePlugin(this.spc);
            } else if (version.equals(stringConstants[intConstants[7]])) {
                this.nms = new NMS_v1_13_R2();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[27]]));
            } else if (version.equals(stringConstants[intConstants[8]])) {
                this.nms = new NMS_v1_14_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[28]]));
            } else if (version.equals(stringConstants[intConstants[9]])) {
                this.nms = new NMS_v1_15_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[29]]));
            } else if (version.equals(stringConstants[intConstants[10]]) || version.equals(stringConstants[intConstants[11]])) {
                this.log.sendMessage(Msg.color(stringConstants[intConstants[30]]));
                Bukkit.getScheduler().cancelTasks(this.spc);
                Bukkit.getPluginManager().disablePlugin(this.spc);
            } else if (version.equals(stringConstants[intConstants[12]])) {
                this.nms = new NMS_v1_16_R3();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[31]]));
            } else if (version.equals(stringConstants[intConstants[13]])) {
                this.nms = new NMS_v1_17_R1();
                this.log.sendMessage(Msg.color(stringConstants[intConstants[32]]));
            } else {
                // Tokens that match no key end up here; the plugin is disabled exactly as in the
                // rejecting branches, with message 33.
                this.log.sendMessage(Msg.color(stringConstants[intConstants[33]]));
                Bukkit.getScheduler().cancelTasks(this.spc);
                Bukkit.getPluginManager().disablePlugin(this.spc);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Reached when the split gives fewer than four parts; message 34 is logged and the
            // plugin is disabled.
            this.log.sendMessage(Msg.color(stringConstants[intConstants[34]]));
            Bukkit.getScheduler().cancelTasks(this.spc);
            Bukkit.getPluginManager().disablePlugin(this.spc);
        }
    }
    
    /**
     * Base64-decodes the input to UTF-8 text, then XORs each character with the key character at
     * the same position, wrapping around the key.
     */
    private static String xorDecode(String encrypted, String key) {
        // The Base64 step comes first, so the XOR runs on the decoded characters and not on the
        // encoded text.
        encrypted = new String(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] chars = key.toCharArray();
        int index = intConstants[0];
        char[] charArray;
        int length = (charArray = encrypted.toCharArray()).length;
        int i = intConstants[0];
        while (isLessThan(i, length)) {
            char enc = charArray[i];
            // With a 3-character key, character 4 is XORed with chars[4 % 3], which is chars[1];
            // index and i move together, so index is always equal to i.
            sb.append((char)(enc ^ chars[index % chars.length]));
            ++index;
            ++i;
        }
        return String.valueOf(sb);
    }
    
    /**
     * A plain comparison used as the loop guard in xorDecode.
     */
    private static boolean isLessThan(int a, int b) {
        return a < b;
    }
    
    /**
     * Makes the identity table of 36 entries; slot 35 holds the length of the string table.
     */
    private static void initIntConstants() {
        intConstants = new int[36];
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
        intConstants[22] = 22;
        intConstants[23] = 23;
        intConstants[24] = 24;
        intConstants[25] = 25;
        intConstants[26] = 26;
        intConstants[27] = 27;
        intConstants[28] = 28;
        intConstants[29] = 29;
        intConstants[30] = 30;
        intConstants[31] = 31;
        intConstants[32] = 32;
        intConstants[33] = 33;
        intConstants[34] = 34;
        intConstants[35] = 35;
    }

    
    /**
     * Each slot is filled by a call to one of the decoders; a slot whose decoder fails keeps null,
     * because the DES helpers return null on error.
     */
    private static void initStringConstants() {
        // intConstants[35] is 35, so the array has slots 0 to 34, one for each assignment below.
        stringConstants = new String[intConstants[35]];
        stringConstants[intConstants[0]] = xorDecode("", "");
        stringConstants[intConstants[1]] = xorDecode("", "");
        stringConstants[intConstants[2]] = decryptDesWithKey("", "");
        stringConstants[intConstants[3]] = xorDecode("", "");
        stringConstants[intConstants[4]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[5]] = xorDecode("", "");
        stringConstants[intConstants[6]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[7]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[8]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[9]] = xorDecode("", "");
        stringConstants[intConstants[10]] = decryptDesWithKey("", "");
        stringConstants[intConstants[11]] = decryptDesWithKey("", "");
        stringConstants[intConstants[12]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[13]] = xorDecode("", "");
        stringConstants[intConstants[14]] = decryptDesWithKey("", "");
        stringConstants[intConstants[15]] = xorDecode("", "");
        stringConstants[intConstants[16]] = xorDecode("", "");
        stringConstants[intConstants[17]] = decryptDesWithKey("", "");
        stringConstants[intConstants[18]] = xorDecode("", "");
        stringConstants[intConstants[19]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[20]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[21]] = xorDecode("", "");
        stringConstants[intConstants[22]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[23]] = decryptDesWithKey("", "");
        stringConstants[intConstants[24]] = decryptDesWithKey("", "");
        stringConstants[intConstants[25]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[26]] = decryptDesWithKey("", "");
        stringConstants[intConstants[27]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[28]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[29]] = decryptDesWithKey("", "");
        stringConstants[intConstants[30]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[31]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[32]] = decryptDesWithKey("", "");
        stringConstants[intConstants[33]] = decryptDesBlankKey("", "");
        stringConstants[intConstants[34]] = decryptDesWithKey("", "");
    }
	
}
