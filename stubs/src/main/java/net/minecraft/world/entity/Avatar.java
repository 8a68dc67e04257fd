// Stand-in for the server's Avatar: the human-shaped entity with skin layers.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;

public abstract class Avatar extends LivingEntity {
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(16);

    protected Avatar(ServerLevel level, UUID uuid) { super("PLAYER", level, uuid, 20f); }
}
