package org.mellavel.coder.spcore.minecraft;

import org.bukkit.entity.Player;

/**
 * Interface per la gestione delle funzionalità specifiche di Minecraft, come la visualizzazione di action bar e title screen.
 */
public interface NMS {

    /**
     * Invia un messaggio sulla barra delle azioni del giocatore.
     * @param player    il giocatore a cui inviare il messaggio
     * @param message   il contenuto del messaggio
     */
    void sendActionBar(Player player, String message);

    /**
     * Invia un title screen al giocatore.
     * @param player    il giocatore a cui inviare il title screen
     * @param title     il titolo del title screen
     * @param subtitle  il sottotitolo del title screen
     * @param fadeIn    il tempo di dissolvenza in entrata (in ticks)
     * @param stay      il tempo di permanenza del title screen (in ticks)
     * @param fadeOut   il tempo di dissolvenza in uscita (in ticks)
     */
    void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut);

}
