// Stand-in for PlaceholderAPI (no registry serves it), with no placeholder expansion installed:
// each %placeholder% is left as written, as the real one leaves those that no expansion knows.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text;
    }
}
