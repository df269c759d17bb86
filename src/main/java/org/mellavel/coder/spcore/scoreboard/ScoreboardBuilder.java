/*
 * Builds and keeps a per-player sidebar scoreboard of up to 15 lines, where a team's prefix and
 * suffix carry each line's text. The constructor creates the board and one team per slot, keyed by
 * a color-code entry. It then shows the board to the player and records it in a static UUID map
 * that getPlayer, hasScore and removeScore read. setSlot, removeSlot and setSlotsFromList then
 * change lines, and setTitle changes the heading. Objective and team names come from a decoded
 * string table filled in the static block.
 */
package org.mellavel.coder.spcore.scoreboard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mellavel.coder.spcore.color.Msg;
import org.mellavel.coder.spcore.utility.StringUtil;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class ScoreboardBuilder {
    // Constant table used as indices, limits and lengths throughout the class
    private static int[] ints = new int[10];
    // Decoded objective, team and filler names
    private static String[] strings;
    private static final HashMap<UUID, ScoreboardBuilder> players;
    private Scoreboard scoreboard;
    private Objective sidebar;
    private Player player;

    /**
     * Limits used below: ints[3] = 15 lines, ints[4] = 32 characters for the title and for a line
     * before splitting, ints[6] = 16 characters per prefix or suffix, and ints[9] = 8 DES key
     * bytes.
     */
    private static void initIntTable() {
        ScoreboardBuilder.ints[0] = 0;
        ScoreboardBuilder.ints[1] = " ".length();
        ScoreboardBuilder.ints[2] = "  ".length();
        ScoreboardBuilder.ints[3] = 15;
        ScoreboardBuilder.ints[4] = 32;
        ScoreboardBuilder.ints[5] = 3;
        ScoreboardBuilder.ints[6] = 16;
        ScoreboardBuilder.ints[7] = 4;
        ScoreboardBuilder.ints[8] = 5;
        ScoreboardBuilder.ints[9] = 8;
    }

    /**
     * Resetting the entry's score takes the line off the sidebar. The slot's team stays
     * registered, so setSlot can reuse it.
     */
    public void removeSlot(int slot) {
        String entry = this.genEntry(slot);
        if (this.scoreboard.getEntries().contains(entry)) {
            this.scoreboard.resetScores(entry);
        }
    }

    private static String decryptDes(String text, String key) {
        try {
            String digestAlgorithm = "";
            String cipherAlgorithm = "DES";
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            // The digest is cut to 8 bytes because DES keys are 8 bytes long. Init mode ints[2] is
            // Cipher.DECRYPT_MODE.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(messageDigest.digest(key.getBytes(StandardCharsets.UTF_8)), ScoreboardBuilder.ints[9]), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(ScoreboardBuilder.ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static void initStringTable() {
        // Five names. 0 and 1 are the objective's name and criteria, and 2 starts the team names
        // registered in the constructor. 3 starts the team names setSlot looks up, and 4 is the
        // suffix used when a line fits in 16 characters.
        ScoreboardBuilder.strings = new String[ScoreboardBuilder.ints[8]];
        ScoreboardBuilder.strings[ScoreboardBuilder.ints[0]] = ScoreboardBuilder.xorDecode("", "");
        ScoreboardBuilder.strings[ScoreboardBuilder.ints[1]] = ScoreboardBuilder.xorDecode("", "");
        ScoreboardBuilder.strings[ScoreboardBuilder.ints[2]] = ScoreboardBuilder.decryptDes("", "");
        ScoreboardBuilder.strings[ScoreboardBuilder.ints[5]] = ScoreboardBuilder.decryptCipher("", "");
        ScoreboardBuilder.strings[ScoreboardBuilder.ints[7]] = ScoreboardBuilder.xorDecode("", "");
    }

    /**
     * Base64-decodes the text, then XORs character i with key character i modulo the key length,
     * cycling the key.
     */
    private static String xorDecode(String text, String key) {
        text = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = ScoreboardBuilder.ints[0];
        char[] textChars = text.toCharArray();
        int length = textChars.length;
        int index = ScoreboardBuilder.ints[0];
        while (ScoreboardBuilder.isLessThan(index, length)) {
            char character = textChars[index];
            stringBuilder.append((char)(character ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++index;
        }
        return String.valueOf(stringBuilder);
    }

    public static ScoreboardBuilder getPlayer(Player player) {
        // Returns null when no builder was created for this player or when it was removed.
        return players.get(player.getUniqueId());
    }

    public void setTitle(String title) {
        title = Msg.color(title);
        // The cap of 32 characters is applied after Msg.color, so color codes count toward the
        // limit.
        if (title.length() > ScoreboardBuilder.ints[4]) {
            title = title.substring(ScoreboardBuilder.ints[0], ScoreboardBuilder.ints[4]);
        }
        this.sidebar.setDisplayName(title);
    }

    private static String decryptCipher(String text, String key) {
        try {
            String digestAlgorithm = "";
            String cipherAlgorithm = "";
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(messageDigest.digest(key.getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(ScoreboardBuilder.ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Part of the line after the first 16 characters, used as the team suffix
    private String getSecondSplit(String text) {
        // Caps the line at 32 characters first. A 40-character line keeps characters 16 to 31
        // here, while a line of 16 or fewer characters gets the string in slot 4.
        if (text.length() > ScoreboardBuilder.ints[4]) {
            text = text.substring(ScoreboardBuilder.ints[0], ScoreboardBuilder.ints[4]);
        }
        return text.length() > ScoreboardBuilder.ints[6] ? text.substring(ScoreboardBuilder.ints[6]) : ScoreboardBuilder.strings[ScoreboardBuilder.ints[7]];
    }

    // First 16 characters of the line, used as the team prefix
    private String getFirstSplit(String text) {
        return text.length() > ScoreboardBuilder.ints[6] ? text.substring(ScoreboardBuilder.ints[0], ScoreboardBuilder.ints[6]) : text;
    }

    public static ScoreboardBuilder createScore(Player player) {
        return new ScoreboardBuilder(player);
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private String genEntry(int slot) {
        // Each slot maps to its own ChatColor code, which gives every line a unique entry. The
        // slot must be below ChatColor.values().length.
        return ChatColor.values()[slot].toString();
    }

    public static boolean hasScore(Player player) {
        return players.containsKey(player.getUniqueId());
    }

    public void setSlot(int slot, String text) {
        // Looks up the team named strings[3] followed by the slot number.
        Team team = this.scoreboard.getTeam(String.valueOf(new StringBuilder(ScoreboardBuilder.strings[ScoreboardBuilder.ints[5]]).append(slot)));
        String entry = this.genEntry(slot);
        // The score is set only the first time and equals the slot. Because the sidebar sorts by
        // descending score, higher slots appear higher.
        if (!this.scoreboard.getEntries().contains(entry)) {
            this.sidebar.getScore(entry).setScore(slot);
        }
        String colored = Msg.color(text);
        String line = StringUtil.setPlaceholders(colored, this.player);
        String prefix = this.getFirstSplit(line);
        // getLastColors carries the prefix's last color into the suffix, and the result is cut to
        // 16 again. With a full 32-character line, the added color codes push the line's last
        // characters out.
        String suffix = this.getFirstSplit(ChatColor.getLastColors(prefix) + this.getSecondSplit(line));
        team.setPrefix(prefix);
        team.setSuffix(suffix);
    }

    public ScoreboardBuilder(Player player) {
        this.player = player;
        this.scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        this.sidebar = this.scoreboard.registerNewObjective(ScoreboardBuilder.strings[ScoreboardBuilder.ints[0]], ScoreboardBuilder.strings[ScoreboardBuilder.ints[1]]);
        this.sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Registers a team for each slot from 1 to 15 and adds that slot's color entry to it, so
        // setSlot only has to change the prefix and suffix.
        int slot = ScoreboardBuilder.ints[1];
        while (slot <= ScoreboardBuilder.ints[3]) {
            Team team = this.scoreboard.registerNewTeam(String.valueOf(new StringBuilder(ScoreboardBuilder.strings[ScoreboardBuilder.ints[2]]).append(slot)));
            team.addEntry(this.genEntry(slot));
            ++slot;
        }
        player.setScoreboard(this.scoreboard);
        // Replaces any earlier builder stored for the same UUID.
        players.put(player.getUniqueId(), this);
    }

    public static ScoreboardBuilder removeScore(Player player) {
        // Only drops the map entry and leaves the scoreboard shown to the player unchanged.
        return players.remove(player.getUniqueId());
    }

    public void setSlotsFromList(List<String> lines) {
        int slot;
        // Removes trailing lines until at most 15 remain. This changes the caller's list, so an
        // overlong unmodifiable list throws UnsupportedOperationException.
        while (lines.size() > ScoreboardBuilder.ints[3]) {
            lines.remove(lines.size() - ScoreboardBuilder.ints[1]);
        }
        int size = lines.size();
        // The first line gets the highest slot so it shows at the top. With 3 lines, index 0 goes
        // to slot 3 and index 2 to slot 1.
        for (int index = ScoreboardBuilder.ints[0]; index < size; ++index) {
            this.setSlot(size - index, lines.get(index));
        }
        // With 15 lines every slot is in use and nothing is cleared. Otherwise slots size+1
        // through 15 are reset, so an empty list clears slots 1 to 15.
        if (size < ScoreboardBuilder.ints[3]) {
            slot = size + ScoreboardBuilder.ints[1];
        } else {
            return;
        }
        while (slot <= ScoreboardBuilder.ints[3]) {
            this.removeSlot(slot);
            ++slot;
        }
    }

    static {
        // initIntTable runs first because initStringTable takes its size and indices from ints.
        // The map is created last, and any constructor call runs only after this whole block.
        ScoreboardBuilder.initIntTable();
        ScoreboardBuilder.initStringTable();
        players = new HashMap<>();
    }
}
