// Stand-in for the Bukkit API, declared only: the host spawns no entities.
package org.bukkit.event.entity;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class EntitySpawnEvent extends Event implements Cancellable {
}
