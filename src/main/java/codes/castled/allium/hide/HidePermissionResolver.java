/*
 * Decides whether a player may use a typed command line by trying permission sources in a fixed
 * order and returning the first verdict as a Decision that names its source, permission node and
 * root label. resolve drives the chain in this order: a Paper BasicCommand field, a framework tree
 * reachable through getRoot, the command's own permission, a Brigadier CommandNode field,
 * LuckPerms cached data, registered or effective permission candidates, and finally a configured
 * override. When nothing decides, the command is allowed. Per-class probing is memoized in SHAPES,
 * and decisionKey uses the same shape to say how finely a verdict may be cached.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

public final class HidePermissionResolver {
    private final PluginStart plugin;
    /**
     * Source records which step produced a Decision. UNKNOWN covers two cases: a label missing
     * from the command map, which is denied, and a command that no step could judge, which is
     * allowed.
     */
    public enum Source { BUKKIT, PAPER_BASIC, BRIGADIER, NIGHTCORE, LUCKPERMS, REGISTERED, EFFECTIVE, OVERRIDE, UNKNOWN }
    public record Decision(boolean allowed, Source source, String permission, String label) {}
    /**
     * registeredCache holds the lowercased names of all server-registered permissions.
     * registeredAt is the System.nanoTime of its last refresh, with 0 meaning it was never loaded.
     */
    private Set<String> registeredCache = Set.of(); private long registeredAt;
    public HidePermissionResolver(PluginStart p){plugin=p;}

    // The probed shape (Paper BasicCommand field, framework root, Brigadier node field) depends only on
    // the command's class, so it is computed once per class.
    private record Shape(boolean paperBasic, boolean framework, boolean brigadier) {}
    /**
     * Each flag is probed over instance fields or methods of the whole superclass chain, so
     * inherited fields count too.
     */
    private static final ClassValue<Shape> SHAPES = new ClassValue<>() {
        @Override protected Shape computeValue(Class<?> type) {
            boolean basic = false;
            try {
                // The class is loaded without initialization through the command's own class
                // loader. If the Paper API is not visible there, the catch leaves basic false.
                Class<?> api = Class.forName("io.papermc.paper.command.brigadier.BasicCommand", false, type.getClassLoader());
                for (Class<?> t = type; t != null; t = t.getSuperclass())
                    for (Field f : t.getDeclaredFields())
                        if(!Modifier.isStatic(f.getModifiers())&&api.isAssignableFrom(f.getType()))basic=true;
            } catch(ClassNotFoundException|LinkageError|RuntimeException ignored){}
            boolean brig = false;
            // hasSuper compares class names, so Brigadier node fields are found without the
            // resolver having to link against Brigadier classes.
            for (Class<?> t = type; t != null; t = t.getSuperclass())
                for (Field f : t.getDeclaredFields())
                    if(!Modifier.isStatic(f.getModifiers())&&hasSuper(f.getType(),"com.mojang.brigadier.tree.CommandNode"))brig=true;
            boolean framework;
            // getMethod finds only public methods, inherited ones included. The return type of
            // getRoot is not checked.
            try { type.getMethod("getRoot"); framework = true; }
            catch(NoSuchMethodException|LinkageError|RuntimeException absent){ framework = false; }
            return new Shape(basic, framework, brig);
        }
    };

    /**
     * Key under which a decision for this command and path may be cached: the root label when the
     * verdict depends only on the command, the full path when it depends on the walked subcommand
     * tree, and otherwise the root label plus the first argument.
     */
    public String decisionKey(Command command, String path) {
        // Example: "/Foo:Bar   list x" normalizes to "foo:bar list x", so unqualified is
        // "foo:bar".
        String p = HidePolicy.normalize(path);
        String unqualified = HidePolicy.root(p);
        if (command == null) return unqualified;
        Shape sh = SHAPES.get(command.getClass());
        // Paper BasicCommand verdicts depend on the command alone; framework trees are walked along the path.
        if (sh.paperBasic()) return unqualified;
        if (sh.framework()) return p;
        // A command-level permission gates every subcommand path the same way.
        String permission = command.getPermission();
        if (permission != null && !permission.isBlank()) return unqualified;
        // Brigadier requirements are checked on every node along the path.
        if (sh.brigadier()) return p;
        // Registered/effective permission candidates depend only on the first argument.
        java.util.ArrayList<String> nested = new java.util.ArrayList<>();
        // A split limit of 3 keeps the root, the first argument and the remainder. For example,
        // "kit claim starter" yields the key "kit claim". An empty path splits to [""], so the key
        // is "".
        for (String part : p.split(" ", 3)) nested.add(part);
        return nested.size() > 1 ? unqualified + " " + nested.get(1) : unqualified;
    }

    /**
     * The path splits into at most 256 parts, and the last part keeps any remaining text. Earlier
     * sources win, so the order of the steps is the priority order. The registered snapshot is
     * rebuilt when it was never loaded or is more than one second old. In the candidate loop, a
     * wildcard the player lacks is skipped rather than denied, while a held wildcard can grant. An
     * override is looked up first by the typed label and then by the command's real name.
     */
    public Decision resolve(Player p,String line,Map<String,Command> map,Map<String,String>overrides){String path=HidePolicy.normalize(line),label=HidePolicy.root(path);Command c=map.get(label);if(c==null)return new Decision(false,Source.UNKNOWN,null,label);String[]parts=path.split(" ",256);List<String>args=Arrays.asList(parts).subList(1,parts.length);Decision d=paperBasic(p,c,label);if(d!=null)return d;d=framework(p,c,label,args);if(d!=null)return d;String perm=c.getPermission();if(perm!=null&&!perm.isBlank())return new Decision(c.testPermissionSilent(p),Source.BUKKIT,perm,label);d=brigadier(p,c,label,args);if(d!=null)return d;String owner=c instanceof PluginIdentifiableCommand pc?pc.getPlugin().getName().toLowerCase(Locale.ROOT):null;long now=System.nanoTime();if(registeredAt==0||now-registeredAt>1_000_000_000L){registeredCache=plugin.getServer().getPluginManager().getPermissions().stream().map(Permission::getName).map(s->s.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());registeredAt=now;}Set<String>registered=registeredCache;Set<String>effective=p.getEffectivePermissions().stream().map(x->x.getPermission().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());List<String>candidates=candidates(owner,c,label,args,registered);d=luckPerms(p,label,candidates,registered);if(d!=null)return d;for(String candidate:candidates){if(candidate.endsWith(".*")&&!p.hasPermission(candidate))continue;if(registered.contains(candidate)||effective.contains(candidate))return new Decision(p.hasPermission(candidate),registered.contains(candidate)?Source.REGISTERED:Source.EFFECTIVE,candidate,label);}String override=overrides.get(label);if(override==null)override=overrides.get(c.getName().toLowerCase(Locale.ROOT));if(override!=null)return new Decision(p.hasPermission(override),Source.OVERRIDE,override,label);return new Decision(true,Source.UNKNOWN,null,label);}
    /**
     * The fields are scanned again, and the first non-null BasicCommand instance decides: canUse
     * gives the verdict and permission() gives the node. Any reflective failure returns null, so
     * resolve moves on to the next source.
     */
    private Decision paperBasic(Player p,Command c,String label){if(!SHAPES.get(c.getClass()).paperBasic())return null;try{Class<?>api=Class.forName("io.papermc.paper.command.brigadier.BasicCommand",false,c.getClass().getClassLoader());for(Class<?> t=c.getClass();t!=null;t=t.getSuperclass())for(Field f:t.getDeclaredFields())if(!Modifier.isStatic(f.getModifiers())&&api.isAssignableFrom(f.getType())){f.setAccessible(true);Object bc=f.get(c);if(bc!=null)return new Decision(Boolean.TRUE.equals(api.getMethod("canUse",CommandSender.class).invoke(bc,p)),Source.PAPER_BASIC,(String)api.getMethod("permission").invoke(bc),label);}}catch(ReflectiveOperationException|LinkageError|RuntimeException ignored){}return null;}
    /**
     * The walk starts at i=-1, which is the root, and consumes one argument per step. A non-blank
     * getPermission the player lacks denies. hasPermission and canUse must both return TRUE. The
     * walk descends by getChild, or takes the only child when there is exactly one. With no
     * arguments and an executor present, the permission of an "open" child decides. The result
     * allows only if some permission string was seen; otherwise it returns null.
     */
    private Decision framework(Player p,Command c,String label,List<String>args){if(!SHAPES.get(c.getClass()).framework())return null;try{Object node=call(c,"getRoot");String perm=null;boolean seen=false;for(int i=-1;node!=null&&i<args.size();){Object value=call(node,"getPermission");if(value instanceof String s&&!s.isBlank()){seen=true;perm=s;if(!p.hasPermission(s))return new Decision(false,Source.NIGHTCORE,s,label);}if(!Boolean.TRUE.equals(invoke(node,"hasPermission",new Class[]{CommandSender.class},p))||!Boolean.TRUE.equals(invoke(node,"canUse",new Class[]{CommandSender.class},p)))return new Decision(false,Source.NIGHTCORE,perm,label);String next=i+1<args.size()?args.get(i+1):null;if(next!=null){Object child=invoke(node,"getChild",new Class[]{String.class},next);if(child==null){Object kids=optional(node,"getChildren");if(kids instanceof Collection<?>kc&&kc.size()==1)child=kc.iterator().next();}node=child;i++;continue;}if(args.isEmpty()&&optional(node,"getExecutor")!=null){Object open=invoke(node,"getChild",new Class[]{String.class},"open");if(open!=null){value=call(open,"getPermission");if(value instanceof String s&&!s.isBlank())return new Decision(p.hasPermission(s)&&Boolean.TRUE.equals(invoke(open,"canUse",new Class[]{CommandSender.class},p)),Source.NIGHTCORE,s,label);}}break;}return seen?new Decision(true,Source.NIGHTCORE,perm,label):null;}catch(ReflectiveOperationException|LinkageError|RuntimeException ignored){return null;}}

    /**
     * Resolve a command that holds a Brigadier {@code CommandNode} tree by walking that tree along the typed
     * arguments and testing each node's requirement against the sender's command source. Returns null if the
     * command is not that shape or the tree cannot be inspected.
     *
     * A failing requirement or a redirect cycle denies the player; a walk that runs out of matching children
     * is allowed.
     */
    private Decision brigadier(Player p, Command c, String label, List<String> args) {
        if (!SHAPES.get(c.getClass()).brigadier()) return null;
        try {
            // root is the first CommandNode-typed field. payload is the value from a static
            // getListener(CommandSender), used as the source that node requirements test.
            Object root = null;
            Object payload = null;
            // The break leaves only the field loop, so a matching field or getListener found in a
            // superclass replaces one found earlier in a subclass.
            for (Class<?> t = c.getClass(); t != null; t = t.getSuperclass()) {
                for (Field f : t.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (hasSuper(f.getType(), "com.mojang.brigadier.tree.CommandNode")) {
                        f.setAccessible(true);
                        root = f.get(c);
                        break;
                    }
                }
                Method m = null;
                for (Method method : t.getDeclaredMethods()) {
                    if (method.getName().equals("getListener")
                            && Modifier.isStatic(method.getModifiers())
                            && Arrays.equals(method.getParameterTypes(), new Class[]{CommandSender.class})) {
                        m = method;
                        break;
                    }
                }
                if (m != null) { m.setAccessible(true); payload = m.invoke(null, p); }
            }
            // Both the tree and a command source are needed. Without either, resolve falls through
            // to the later sources.
            if (root == null || payload == null) return null;
            Object node = root;
            // An identity-based set tracks every node tested during the whole walk, so reaching
            // any node a second time, such as through a redirect loop, denies.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            // Example with args ["give","x"]: the root is tested, then child "give", then child
            // "x", after which the loop breaks. If getChild returns null, the loop ends and the
            // walk is allowed.
            for (int i = -1; node != null && i < args.size(); i++) {
                // Test this node and follow its redirects; the next argument is looked up on the redirect target.
                while (true) {
                    if (!visited.add(node)) return new Decision(false, Source.BRIGADIER, null, label);
                    // The cast is unchecked. A null requirement throws on test, which the catch
                    // turns into null.
                    Predicate<Object> requirement = (Predicate<Object>) call(node, "getRequirement");
                    if (!requirement.test(payload)) return new Decision(false, Source.BRIGADIER, null, label);
                    Object redirect = call(node, "getRedirect");
                    if (redirect == null) break;
                    node = redirect;
                }
                if (i + 1 < args.size()) node = invoke(node, "getChild", new Class[]{String.class}, args.get(i + 1));
                else break;
            }
            return new Decision(true, Source.BRIGADIER, null, label);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { return null; }
    }

    /**
     * Resolve through LuckPerms' cached permission data, queried reflectively. The first candidate with a
     * defined result decides; an explicit false is a deny. Returns null if LuckPerms is absent, disabled or
     * has no defined result.
     */
    private Decision luckPerms(Player player, String label, List<String> candidates, Set<String> registered) {
        try {
            // LuckPerms is found by its plugin name, and its API classes are loaded through its
            // class loader, so this class needs no compile-time dependency on them.
            Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
            if (lp == null || !lp.isEnabled()) return null;
            ClassLoader cl = lp.getClass().getClassLoader();
            Class<?> providerType = Class.forName("net.luckperms.api.LuckPermsProvider", false, cl);
            Object luckPerms = providerType.getMethod("get").invoke(null);
            Class<?> luckPermsType = Class.forName("net.luckperms.api.LuckPerms", false, cl);
            Class<?> playerAdapterType = Class.forName("net.luckperms.api.platform.PlayerAdapter", false, cl);
            Class<?> cachedDataType = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData", false, cl);
            Class<?> resultType = Class.forName("net.luckperms.api.cacheddata.Result", false, cl);
            Object adapter = luckPermsType.getMethod("getPlayerAdapter", Class.class).invoke(luckPerms, Player.class);
            Object data = playerAdapterType.getMethod("getPermissionData", Object.class).invoke(adapter, player);
            Object map = cachedDataType.getMethod("getPermissionMap").invoke(data);
            // If the permission map is not a Map, an empty map is used, so only registered
            // candidates are queried.
            Map<?, ?> permissions = map instanceof Map<?, ?> values ? values : Map.of();
            for (String candidate : candidates) {
                // Wildcards are skipped here; only nodes that are registered or in the permission map are queried.
                if (candidate.endsWith(".*") || (!registered.contains(candidate) && !permissions.containsKey(candidate))) continue;
                Object result = cachedDataType.getMethod("queryPermission", String.class).invoke(data, candidate);
                // The Result value is compared by its string form. Anything other than UNDEFINED
                // decides, and only TRUE allows.
                String value = Objects.toString(resultType.getMethod("result").invoke(result));
                if (!value.equals("UNDEFINED")) return new Decision(value.equals("TRUE"), Source.LUCKPERMS, candidate, label);
            }
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only the superclass chain is walked, so a match through an interface is never found.
     */
    private static boolean hasSuper(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) if (c.getName().equals(name)) return true;
        return false;
    }

    /**
     * Builds owner-namespaced permission nodes in priority order. A command without an owning
     * plugin gets no candidates. Example: owner "shop", label "shop", args ["buy"], with
     * "shop.admin.shop.command.buy" registered. The subtree "admin.shop" is found, and the nodes
     * begin "shop.admin.shop.command.buy", "shop.command.buy", "shop.admin.shop.buy", "shop.buy",
     * then "shop.shop", then the wildcards.
     */
    static List<String> candidates(String owner, Command command, String label, List<String> args, Set<String> registered) {
        if (owner == null) return List.of();
        // plain drops a "namespace:" prefix from the label, so "shop:shop" also yields the
        // identity "shop".
        String base = HidePolicy.plain(label);
        LinkedHashSet<String> identities = new LinkedHashSet<>(command.getAliases());
        identities.add(base);
        identities.add(command.getName());
        TreeSet<String> subtrees = new TreeSet<>();
        String root = owner + ".";
        for (String key : registered) if (key.startsWith(root)) {
            // The search starts at the dot that ends the owner. A key such as "shop.command.x"
            // therefore gives a marker before root.length() and is skipped, which means a branch
            // must be non-empty.
            int marker = key.indexOf(".command.", root.length() - 1);
            if (marker < root.length()) continue;
            String branch = key.substring(root.length(), marker);
            if (identities.stream().anyMatch(identity -> branch.equals(identity) || branch.endsWith("." + identity))) {
                subtrees.add(branch);
            }
        }
        LinkedHashSet<String> branches = new LinkedHashSet<>();
        if (!args.isEmpty()) branches.add(args.get(0));
        else {
            // "open" becomes the first branch only when some matching subtree has a registered
            // ".command.open" node.
            boolean openGui = subtrees.stream().anyMatch(branch -> registered.contains(root + branch + ".command.open"));
            if (openGui) branches.add("open");
            branches.addAll(identities);
        }
        LinkedHashSet<String> nodes = new LinkedHashSet<>();
        for (String branch : branches) {
            for (String subtree : subtrees) nodes.add(root + subtree + ".command." + branch);
            nodes.add(root + "command." + branch);
            for (String subtree : subtrees) nodes.add(root + subtree + "." + branch);
            nodes.add(root + branch);
        }
        for (String identity : identities) nodes.add(root + identity);
        // Wildcard fallbacks come last.
        for (String subtree : subtrees) nodes.add(root + subtree + ".command.*");
        nodes.add(root + "command.*");
        for (String subtree : subtrees) nodes.add(root + subtree + ".*");
        nodes.add(root + "*");
        // The LinkedHashSet removes duplicates while keeping insertion order, and that order is
        // the order in which callers test the nodes.
        return List.copyOf(nodes);
    }

    /**
     * Only a missing method becomes null. Other reflective failures still propagate to the caller.
     */
    @SuppressWarnings("unchecked") private static Object optional(Object instance, String method) throws ReflectiveOperationException { try { return call(instance, method); } catch(NoSuchMethodException ignored){ return null; } }
    private static Object call(Object instance, String method) throws ReflectiveOperationException { return invoke(instance, method, new Class[0]); }
    /**
     * getMethod finds only public methods. setAccessible lets public methods declared on
     * non-public classes be invoked.
     */
    private static Object invoke(Object instance,String name,Class<?>[] types,Object...args)throws ReflectiveOperationException{Method m=instance.getClass().getMethod(name,types);m.setAccessible(true);return m.invoke(instance,args);}}
