// Stand-in for the Bukkit API, declared only: the host has no scoreboards.
package org.bukkit.scoreboard;

public interface Team {

    void addEntry(String entry);

    void setPrefix(String prefix);

    void setSuffix(String suffix);
}
