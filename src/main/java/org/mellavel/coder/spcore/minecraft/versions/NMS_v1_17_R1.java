/*
 * Sends action-bar messages and titles through the Bukkit and Spigot APIs alone, with no packet
 * code, static tables or required call order.
 */
package org.mellavel.coder.spcore.minecraft.versions;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.mellavel.coder.spcore.minecraft.NMS;
import org.bukkit.entity.Player;

/**
 * Implementação dos métodos compatíveis com a versão v1_17_R1
 */
public class NMS_v1_17_R1 implements NMS {

	@Override
	public void sendActionBar(Player player, String message) {
		player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new ComponentBuilder(message).create());		
	}

	@Override
	public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut) {
		// Passes all five values straight to Bukkit.
		player.sendTitle(title, subTitle, fadeIn, stay, fadeOut);
	}

}
