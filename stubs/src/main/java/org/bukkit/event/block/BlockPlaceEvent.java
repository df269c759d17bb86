// Stand-in for the Bukkit API, declared only: the host has no blocks.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockPlaceEvent extends Event implements Cancellable {

    public abstract Player getPlayer();
}
