// Stand-in for the Bukkit API, declared only: the host has no deaths.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public abstract class PlayerDeathEvent extends Event {

    public abstract void setDeathMessage(String deathMessage);
}
