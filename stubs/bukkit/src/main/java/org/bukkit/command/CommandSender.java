// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    /** The stand-in grants every permission. */
    boolean hasPermission(String permission);
}
