// Stand-in for authlib's GameProfile: id, name and properties (the skin's "textures").
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public final class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties;

    public GameProfile(UUID id, String name) { this(id, name, new PropertyMap()); }
    public GameProfile(UUID id, String name, PropertyMap properties) { this.id = id; this.name = name; this.properties = properties; }

    public UUID id() { return id; }
    public String name() { return name; }
    public PropertyMap properties() { return properties; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    public PropertyMap getProperties() { return properties; }
}
