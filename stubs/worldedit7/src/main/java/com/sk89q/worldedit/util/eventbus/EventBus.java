// Stand-in for WorldEdit 7's EventBus: edit-session builders take one; nothing in the stand-in subscribes or posts.
package com.sk89q.worldedit.util.eventbus;

/**
 * Empty here; WorldEdit's EventBus registers handlers and posts events.
 */
public class EventBus {
}
