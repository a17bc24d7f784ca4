// Stand-in for a command sender's chat: prints what it is sent and keeps it for tests.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Records each message and prints it with a prefix; hasPermission always answers true, where
 * Bukkit checks the sender's permissions.
 */
public abstract class StandInSender implements CommandSender {
    private final String name;
    private final String prefix;
    private final List<String> inbox = new ArrayList<>();

    StandInSender(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        synchronized (inbox) {
            inbox.add(message);
        }
        System.out.println(prefix + message);
    }

    /** Everything sent so far, oldest first. */
    public List<String> messages() {
        synchronized (inbox) {
            return new ArrayList<>(inbox);
        }
    }

    List<String> messagesSince(int count) {
        synchronized (inbox) {
            return new ArrayList<>(inbox.subList(count, inbox.size()));
        }
    }

    int messageCount() {
        synchronized (inbox) {
            return inbox.size();
        }
    }
}
