// Stand-in for WorldEdit 6's EventBus: no listeners are ever registered with it here.
package com.sk89q.worldedit.util.eventbus;

/**
 * Empty in this stub; WorldEdit's bus registers and posts events.
 */
public class EventBus {
}
