// Stand-in for the Bukkit API, declared only: the host has no scoreboards.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    Set<String> getEntries();

    void resetScores(String entry);

    Team getTeam(String name);

    Objective registerNewObjective(String name, String criteria);

    Team registerNewTeam(String name);
}
