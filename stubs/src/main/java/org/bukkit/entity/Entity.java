// Stand-in for the Bukkit API: a thing in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setFallDistance(float distance);
}
