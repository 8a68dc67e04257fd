// Stand-in for the LuckPerms permissions plug-in: serves the real net.luckperms.api 5.5 interfaces
// (only the members FakePopulation calls) from plugins/LuckPerms/groups.yml and users.yml.
package standin.luckperms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.PlayerSaveResult;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {
    /** One implemented API member; the key of its map entry is its signature, e.g. "loadUser(UUID,String)". */
    interface Impl { Object call(Object[] args) throws Exception; }

    private record GroupInfo(String name, OptionalInt weight, String prefix, Group api) {}

    private final class UserData {
        final UUID uuid;
        String name;
        String primary = "default";
        final Set<String> groups = new LinkedHashSet<>(); // groups of the user's inheritance nodes
        final User api;

        UserData(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            CachedMetaData meta = proxy(CachedMetaData.class, "CachedMetaData " + uuid, Map.of("getPrefix()", a -> prefix(this)));
            CachedDataManager cached = proxy(CachedDataManager.class, "CachedDataManager " + uuid, Map.of("getMetaData()", a -> meta));
            NodeMap data = proxy(NodeMap.class, "NodeMap " + uuid, Map.of("add(Node)", a -> add(this, (Node) a[0])));
            api = proxy(User.class, "User " + uuid, Map.of(
                    "getPrimaryGroup()", a -> primary,
                    "setPrimaryGroup(String)", a -> setPrimary(this, (String) a[0]),
                    "getQueryOptions()", a -> QUERY,
                    "getInheritedGroups(QueryOptions)", a -> inherited(this).stream().map(GroupInfo::api).toList(),
                    "getNodes()", a -> groups.stream().map(LuckPermsStandIn.this::node).toList(),
                    "data()", a -> data,
                    "getCachedData()", a -> cached));
        }
    }

    private static final QueryOptions QUERY = proxy(QueryOptions.class, "QueryOptions(contextual)", Map.of());

    private final Map<String, GroupInfo> groups = new LinkedHashMap<>();          // by lower-case name
    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();          // loaded users
    private final Map<String, InheritanceNode> nodes = new ConcurrentHashMap<>(); // one node per group
    private YamlConfiguration store;                                              // users.yml
    private File storeFile;
    private LuckPerms api;

    @Override
    public void onEnable() {
        try {
            loadGroups();
            storeFile = new File(getDataFolder(), "users.yml");
            store = YamlConfiguration.loadConfiguration(storeFile);
            api = createApi();
            provider("register", LuckPerms.class).invoke(null, api);
            getLogger().info("Loaded " + groups.size() + " groups " + groups.keySet() + "; API registered");
        } catch (Exception e) {
            throw new IllegalStateException("LuckPerms stand-in failed to enable", e);
        }
    }

    @Override
    public void onDisable() {
        try {
            provider("unregister").invoke(null);
        } catch (Exception e) {
            getLogger().warning("Could not unregister the API: " + e);
        }
        users.clear();
        api = null;
    }

    /** The API instance this stand-in registered (null while disabled), for tests. */
    public LuckPerms getApi() { return api; }

    private static Method provider(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = LuckPermsProvider.class.getDeclaredMethod(name, types);
        method.setAccessible(true); // register/unregister are package-private in the API
        return method;
    }

    private void loadGroups() throws IOException {
        File file = new File(getDataFolder(), "groups.yml");
        if (!file.exists()) {
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.set("groups.default.weight", 0);
            defaults.set("groups.vip.weight", 10);
            defaults.set("groups.vip.prefix", "&6[VIP] ");
            defaults.set("groups.admin.weight", 100);
            defaults.set("groups.admin.prefix", "&c[Admin] ");
            defaults.save(file);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        groups.clear();
        if (config.get("groups") instanceof Map<?, ?> map) {
            for (Object key : map.keySet()) {
                String name = key.toString().toLowerCase(Locale.ROOT);
                Object weight = config.get("groups." + key + ".weight");
                OptionalInt w = weight instanceof Number n ? OptionalInt.of(n.intValue()) : OptionalInt.empty();
                Group group = proxy(Group.class, "Group " + name, Map.of("getName()", a -> name, "getWeight()", a -> w));
                groups.put(name, new GroupInfo(name, w, config.getString("groups." + key + ".prefix"), group));
            }
        }
    }

    private LuckPerms createApi() {
        UserManager userManager = proxy(UserManager.class, "UserManager", Map.of(
                "getUser(UUID)", a -> {
                    UserData data = users.get((UUID) a[0]);
                    return data == null ? null : data.api;
                },
                "loadUser(UUID,String)", a -> CompletableFuture.completedFuture(loadUser((UUID) a[0], (String) a[1]).api),
                "lookupUniqueId(String)", a -> CompletableFuture.completedFuture(lookup((String) a[0])),
                "savePlayerData(UUID,String)", a -> savePlayerData((UUID) a[0], (String) a[1]),
                "saveUser(User)", a -> saveUser((User) a[0])));
        GroupManager groupManager = proxy(GroupManager.class, "GroupManager", Map.of("getGroup(String)", a -> {
            GroupInfo info = a[0] == null ? null : groups.get(((String) a[0]).toLowerCase(Locale.ROOT));
            return info == null ? null : info.api;
        }));
        // InheritanceNode.builder(String) reaches LuckPermsProvider.get().getNodeBuilderRegistry().forInheritance().
        NodeBuilderRegistry registry = proxy(NodeBuilderRegistry.class, "NodeBuilderRegistry",
                Map.of("forInheritance()", a -> inheritanceBuilder()));
        return proxy(LuckPerms.class, "LuckPerms stand-in", Map.of(
                "getUserManager()", a -> userManager,
                "getGroupManager()", a -> groupManager,
                "getNodeBuilderRegistry()", a -> registry));
    }

    private InheritanceNode.Builder inheritanceBuilder() {
        String[] group = {null};
        InheritanceNode.Builder[] self = {null};
        self[0] = proxy(InheritanceNode.Builder.class, "InheritanceNode.Builder", Map.of(
                "group(String)", a -> {
                    group[0] = ((String) a[0]).toLowerCase(Locale.ROOT);
                    return self[0];
                },
                "build()", a -> {
                    if (group[0] == null) throw new IllegalStateException("No group set on the inheritance node builder");
                    return node(group[0]);
                }));
        return self[0];
    }

    /** Nodes are interned per group, so equal nodes are the same object. */
    private InheritanceNode node(String group) {
        return nodes.computeIfAbsent(group, g -> proxy(InheritanceNode.class, "group." + g,
                Map.of("getGroupName()", a -> g, "getValue()", a -> true)));
    }

    // Returns the cached user, else the one stored in users.yml, else a new user in group "default".
    private synchronized UserData loadUser(UUID uuid, String name) {
        UserData data = users.computeIfAbsent(uuid, id -> {
            String path = "users." + id;
            UserData loaded = new UserData(id, store.getString(path + ".name"));
            loaded.primary = store.getString(path + ".primary-group", "default");
            loaded.groups.addAll(store.getStringList(path + ".groups"));
            return loaded;
        });
        if (name != null) data.name = name;
        return data;
    }

    private synchronized UUID lookup(String name) {
        String id = name == null ? null : store.getString("names." + name.toLowerCase(Locale.ROOT));
        return id == null ? null : UUID.fromString(id);
    }

    private synchronized CompletableFuture<PlayerSaveResult> savePlayerData(UUID uuid, String name) {
        store.set("names." + name.toLowerCase(Locale.ROOT), uuid.toString());
        UserData data = users.get(uuid);
        if (data != null) data.name = name;
        // The result proxy implements no members, so calling getStatus() or any other of its
        // members throws UnsupportedOperationException, while a LuckPerms save result reports the
        // outcome of the save.
        return write().thenApply(v -> proxy(PlayerSaveResult.class, "PlayerSaveResult " + name + "=" + uuid, Map.of()));
    }

    private synchronized CompletableFuture<Void> saveUser(User user) {
        UserData data = users.values().stream().filter(d -> d.api == user).findFirst().orElse(null);
        if (data == null) return CompletableFuture.failedFuture(new IllegalArgumentException("Not a loaded user of this stand-in: " + user));
        String path = "users." + data.uuid;
        store.set(path + ".name", data.name);
        store.set(path + ".primary-group", data.primary);
        store.set(path + ".groups", new ArrayList<>(data.groups));
        return write();
    }

    private CompletableFuture<Void> write() {
        try {
            store.save(storeFile);
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private synchronized DataMutateResult add(UserData user, Node node) {
        // Any node type other than an inheritance node is rejected with an exception here, unlike
        // LuckPerms, whose node map accepts permission, prefix, meta and other nodes.
        if (!(node instanceof InheritanceNode inheritance)) throw new UnsupportedOperationException("Only inheritance nodes are supported: " + node);
        return user.groups.add(inheritance.getGroupName().toLowerCase(Locale.ROOT)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
    }

    // As in LuckPerms, the user must already inherit the group through a node.
    private synchronized DataMutateResult setPrimary(UserData user, String group) {
        String name = group.toLowerCase(Locale.ROOT);
        if (name.equals(user.primary)) return DataMutateResult.FAIL_ALREADY_HAS;
        if (!user.groups.contains(name)) return DataMutateResult.FAIL;
        user.primary = name;
        return DataMutateResult.SUCCESS;
    }

    /** Node groups plus the primary group; names without a group in groups.yml are skipped. */
    private synchronized List<GroupInfo> inherited(UserData user) {
        Set<String> names = new LinkedHashSet<>(user.groups);
        names.add(user.primary);
        // The query options are ignored and parent groups are not followed, because groups.yml
        // holds no group-to-group inheritance, whereas LuckPerms resolves inherited groups
        // transitively in the given context.
        return names.stream().map(groups::get).filter(g -> g != null).toList();
    }

    /** The prefix of the highest-weight inherited group that has one (a group without weight counts 0). */
    private String prefix(UserData user) {
        GroupInfo best = null;
        for (GroupInfo group : inherited(user)) {
            // The choice goes by group weight, and on equal weight the group met first keeps its
            // place; LuckPerms ranks prefix nodes by their own priority.
            if (group.prefix() != null && (best == null || group.weight().orElse(0) > best.weight().orElse(0))) best = group;
        }
        return best == null ? null : best.prefix();
    }

    private static String signature(Method method) {
        return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
    }

    /** A proxy of one API interface: members in impl, Object methods by identity, other default methods as declared. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, String label, Map<String, Impl> impl) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Impl member = impl.get(signature(method));
            if (member != null) return member.call(args == null ? new Object[0] : args);
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> label;
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
            // Any member not mapped in impl fails here, and the Group, User and QueryOptions
            // proxies map only a few members, whereas LuckPerms implements the whole interface.
            throw new UnsupportedOperationException(type.getSimpleName() + "." + signature(method) + " is not provided by the LuckPerms stand-in");
        });
    }
}
