/*
 * Static helper for chat text; a null text makes ChatColor throw IllegalArgumentException.
 */
package org.mellavel.coder.spcore.color;

import org.bukkit.ChatColor;

public class Msg {

    /** Turns '&' colour codes into the server's. */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
