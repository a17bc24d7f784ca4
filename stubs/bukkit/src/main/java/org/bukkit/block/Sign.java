// Stand-in for Bukkit's Sign state: four lines, persisted by update().
package org.bukkit.block;

public interface Sign extends BlockState {
    String getLine(int index);

    String[] getLines();

    void setLine(int index, String line);
}
