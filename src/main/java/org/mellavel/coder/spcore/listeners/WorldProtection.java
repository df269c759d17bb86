/*
 * Enforces world rules through Bukkit events. Block placing and breaking, hunger, entity spawns,
 * weather changes and a fixed set of player damage causes are cancelled unless the matching
 * boolean in the plugin's data file is set. The player-facing checks also pass if the player has a
 * permission or is an operator. Void damage instead sends the player to a location stored in the
 * data file. Every config key, permission and language path comes from the static strings array by
 * index, and the class initializer fills it before any constructor or handler reads it.
 */
package org.mellavel.coder.spcore.listeners;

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
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.weather.WeatherChangeEvent;

public class WorldProtection implements Listener {

    // Encoded config keys, permissions and language paths, decoded once when the class loads
    private static String[] strings;

    private final SPCore spc;
    /**
     * These are read once in the constructor, so later config reloads do not change the sound,
     * volume or pitch used by playSound.
     */
    private final Sound sound;
    private final int vol;
    private final int pitch;

    static {
        // This runs when the class is initialized, before any constructor, so strings[0] to
        // strings[2] are set when the constructor reads them.
        initStrings();
    }

    public WorldProtection(SPCore plugin) {
        // An unmatched or missing sound name gives an empty Optional, and the villager death sound
        // is used as the fallback.
        Optional<XSound> xsound = XSound.matchXSound(plugin.getConfig().getString(strings[0]));
        if (xsound.isPresent())
            this.sound = xsound.get().parseSound();
        else
            this.sound = XSound.ENTITY_VILLAGER_DEATH.parseSound();
        // Volume and pitch are stored as ints and widen to the float parameters of
        // Player.playSound.
        this.vol = plugin.getConfig().getInt(strings[1]);
        this.pitch = plugin.getConfig().getInt(strings[2]);
        this.spc = plugin;
    }

    @EventHandler
    public void onEntities(final EntitySpawnEvent e) {
        final FileConfiguration data = spc.getData();
        // A true toggle allows the event through; otherwise every entity spawn is cancelled, with
        // no permission bypass.
        if (data.getBoolean(strings[13]))
            return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onHunger(final FoodLevelChangeEvent e) {
        final FileConfiguration data = spc.getData();
        final Player player = (Player)e.getEntity();
        if (data.getBoolean(strings[15]))
            return;
        // The permission and operator bypass is checked only after the data toggle, so a true
        // toggle allows hunger changes for everyone.
        if (player.hasPermission(strings[16]) || player.isOp())
            return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onPlaceBlock(final BlockPlaceEvent e) {
        final FileConfiguration config = spc.getConfig();
        final FileConfiguration data = spc.getData();
        final FileConfiguration lang = spc.getLang();
        final Player player = e.getPlayer();
        if (data.getBoolean(strings[3]))
            return;
        if (player.hasPermission(strings[4]) || player.isOp())
            return;
        // The event is cancelled first, then the optional sound plays and the language message is
        // sent; these two steps run only for blocked players.
        e.setCancelled(true);
        if (config.getBoolean(strings[5]))
            playSound(player);
        player.sendMessage(Msg.color(lang.getString(strings[6])));
    }

    @EventHandler
    public void onBreakBlock(final BlockBreakEvent e) {
        final FileConfiguration config = spc.getConfig();
        final FileConfiguration data = spc.getData();
        final FileConfiguration lang = spc.getLang();
        final Player player = e.getPlayer();
        if (data.getBoolean(strings[7]))
            return;
        if (player.hasPermission(strings[8]) || player.isOp())
            return;
        e.setCancelled(true);
        // This uses its own config flag and language path (indexes 9 and 10), separate from those
        // of block placing.
        if (config.getBoolean(strings[9]))
            playSound(player);
        player.sendMessage(Msg.color(lang.getString(strings[10])));
    }

    @EventHandler
    public void onDeath(final PlayerDeathEvent e) {
        // A null death message means no death broadcast is shown for any player.
        e.setDeathMessage(null);
    }

    @EventHandler
    public void onDamage(final EntityDamageEvent e) {
        final FileConfiguration data = spc.getData();
        // Non-player entities are left alone, so mobs still take every kind of damage.
        if (!(e.getEntity() instanceof Player))
            return;
        final Player player = (Player)e.getEntity();
        EntityDamageEvent.DamageCause dc = e.getCause();
        if (data.getBoolean(strings[11]))
            return;
        if (player.hasPermission(strings[12]) || player.isOp())
            return;
        // Each listed cause is cancelled; any other cause reaches the default branch and is left
        // unchanged here, including VOID, which onVoid handles.
        switch (dc) {
            case POISON:
                e.setCancelled(true);
                break;
            case BLOCK_EXPLOSION:
                e.setCancelled(true);
                break;
            case ENTITY_EXPLOSION:
                e.setCancelled(true);
                break;
            case PROJECTILE:
                e.setCancelled(true);
                break;
            case FALL:
                e.setCancelled(true);
                break;
            case FIRE:
                e.setCancelled(true);
                break;
            case LAVA:
                e.setCancelled(true);
                break;
            case SUFFOCATION:
                e.setCancelled(true);
                break;
            case SUICIDE:
                e.setCancelled(true);
                break;
            case WITHER:
                e.setCancelled(true);
                break;
            case FALLING_BLOCK:
                e.setCancelled(true);
                break;
            case ENTITY_ATTACK:
                e.setCancelled(true);
                break;
            case THORNS:
                e.setCancelled(true);
                break;
            default:
                break;
        }
    }

    @EventHandler
    public void onThunder(final WeatherChangeEvent e) {
        final FileConfiguration data = spc.getData();
        if (data.getBoolean(strings[14]))
            return;
        e.setCancelled(true);
    }

    /**
     * This handler also receives every EntityDamageEvent that onDamage receives, and the two are
     * separate listeners on the same event.
     */
    @EventHandler
    public void onVoid(final EntityDamageEvent e) {
        final FileConfiguration data = spc.getData();
        if (!(e.getEntity() instanceof Player))
            return;
        final Player player = (Player)e.getEntity();
        if (data.getBoolean(strings[17]))
            return;
        if (player.hasPermission(strings[18]) || player.isOp())
            return;
        // The location is read for every player damage event, before the cause is checked, with
        // coordinates, yaw and pitch read as ints.
        double x = data.getInt(strings[19]);
        double y = data.getInt(strings[20]);
        double z = data.getInt(strings[21]);
        float yaw = data.getInt(strings[22]);
        float headPitch = data.getInt(strings[23]);
        String worldName = data.getString(strings[24]);
        // A missing world name gives a null world, which later makes the handler return without
        // cancelling.
        World w = worldName == null ? null : Bukkit.getServer().getWorld(worldName);
        Location voidLoc = new Location(w, x, y, z, yaw, headPitch);
        // For example, stored x=10 and z=4 give 9.5 and 3.5, while y is unchanged.
        voidLoc.subtract(0.5, 0.0D, 0.5);
        if (e.getCause() == EntityDamageEvent.DamageCause.VOID) {
            // Resetting fall distance means the fall before the teleport is not counted as fall
            // damage after it.
            player.setFallDistance(0f);
            // The teleport runs on the main thread 3 ticks later; if the world is unknown the
            // method returns early, so the void damage is not cancelled.
            if (w != null)
                Bukkit.getScheduler().scheduleSyncDelayedTask(spc, () -> player.teleport(voidLoc), 3L);
            else
                return;
            // Cancelling the event straight away stops the void damage, even though the teleport
            // itself happens later.
            e.setCancelled(true);
        }
    }

    private void playSound(final Player pl) {
        // This plays at the player's own location, so only that player hears it.
        pl.playSound(pl.getLocation(), getSound(), getVol(), getPitch());
    }

    private Sound getSound() {
        return sound;
    }

    private int getVol() {
        return vol;
    }

    private int getPitch() {
        return pitch;
    }

    private static void initStrings() {
        // The array size of 25 matches the highest index used, 24, which is the world name path in
        // onVoid.
        strings = new String[25];
        strings[0] = decryptDes("", "");
        strings[1] = decryptXor("", "");
        strings[2] = decryptHashedKey("", "");
        strings[3] = decryptDes("", "");
        strings[4] = decryptXor("", "");
        strings[5] = decryptHashedKey("", "");
        strings[6] = decryptXor("", "");
        strings[7] = decryptXor("", "");
        strings[8] = decryptHashedKey("", "");
        strings[9] = decryptHashedKey("", "");
        strings[10] = decryptHashedKey("", "");
        strings[11] = decryptDes("", "");
        strings[12] = decryptXor("", "");
        strings[13] = decryptHashedKey("", "");
        strings[14] = decryptDes("", "");
        strings[15] = decryptXor("", "");
        strings[16] = decryptHashedKey("", "");
        strings[17] = decryptDes("", "");
        strings[18] = decryptXor("", "");
        strings[19] = decryptXor("", "");
        strings[20] = decryptHashedKey("", "");
        strings[21] = decryptHashedKey("", "");
        strings[22] = decryptHashedKey("", "");
        strings[23] = decryptHashedKey("", "");
        strings[24] = decryptXor("", "");
    }

    /**
     * The password is hashed with MessageDigest and the full digest becomes the key, then the
     * Base64 text is decrypted and read as UTF-8. Any exception is printed and null is returned,
     * so the matching array slot is null.
     */
    private static String decryptHashedKey(String encoded, String password) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(password.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encoded, String password) {
        try {
            // The digest is cut to its first 8 bytes because a DES key is 8 bytes long. For
            // example, a 32-byte digest keeps bytes 0 to 7.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(password.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The input is Base64-decoded to UTF-8 text, then each character is XORed with a key
     * character, and the key repeats from the start. Unlike the other two methods, it has no
     * exception handling.
     */
    private static String decryptXor(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        for (char c : encoded.toCharArray()) {
            // With a 3-character key, the fourth character uses keyChars[3 % 3], which is
            // keyChars[0].
            result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(result);
    }
}
