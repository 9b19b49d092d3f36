// Stand-in for Fabric API's ServerLivingEntityEvents (not served here): fired when an entity has
// died. The stand-in host hands in the player and no damage source.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerLivingEntityEvents {
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>();

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(Object entity, Object damageSource);
    }
}
