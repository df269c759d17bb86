// Stand-in for Vault's permission service (no registry serves Vault): the server registers its provider.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {

    public abstract String getPrimaryGroup(Player player);
}
