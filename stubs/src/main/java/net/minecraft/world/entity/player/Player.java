// Stand-in for the server's Player: an avatar with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Avatar;

public abstract class Player extends Avatar {
    private volatile GameProfile gameProfile;

    protected Player(ServerLevel level, GameProfile profile) {
        super(level, profile.id());
        this.gameProfile = profile;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public void setGameProfile(GameProfile profile) { this.gameProfile = profile; }
    public String getScoreboardName() { return gameProfile.name(); }
}
