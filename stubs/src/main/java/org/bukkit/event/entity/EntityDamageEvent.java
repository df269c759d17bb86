// Stand-in for the Bukkit API, declared only: the host deals no damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class EntityDamageEvent extends Event implements Cancellable {

    public enum DamageCause {
        BLOCK_EXPLOSION, ENTITY_ATTACK, ENTITY_EXPLOSION, FALL, FALLING_BLOCK, FIRE, LAVA, POISON, PROJECTILE,
        SUFFOCATION, SUICIDE, THORNS, VOID, WITHER
    }

    public abstract Entity getEntity();

    public abstract DamageCause getCause();
}
