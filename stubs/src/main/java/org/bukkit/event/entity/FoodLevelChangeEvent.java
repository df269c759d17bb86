// Stand-in for the Bukkit API, declared only: the host has no hunger.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class FoodLevelChangeEvent extends Event implements Cancellable {

    public abstract Entity getEntity();
}
