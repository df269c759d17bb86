// Stand-in for the Bukkit API: the server's sounds, of which only those the plug-in names are listed.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_ITEM_BREAK, ENTITY_PLAYER_DEATH, ENTITY_VILLAGER_DEATH, UI_BUTTON_CLICK
}
