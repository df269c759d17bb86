// Stand-in for the Bukkit API, declared only: the host has no weather.
package org.bukkit.event.weather;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class WeatherChangeEvent extends Event implements Cancellable {
}
