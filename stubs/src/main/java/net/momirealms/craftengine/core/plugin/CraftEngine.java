// Stand-in for CraftEngine (net.momirealms.craftengine.core.plugin.CraftEngine): the engine's lifecycle state; instance() is null while CraftEngine is absent.
package net.momirealms.craftengine.core.plugin;

public class CraftEngine {

    /** Where the engine is in its life. */
    public enum State {
        ENABLING,
        LOADED,
        RELOADING,
        STOPPING,
        DISABLED
    }

    private static volatile CraftEngine instance;

    private volatile State state = State.ENABLING;

    public static CraftEngine instance() {
        return instance;
    }

    public static void setInstance(CraftEngine engine) {
        instance = engine;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isDisabled() {
        return state == State.DISABLED;
    }

    public boolean isStopping() {
        return state == State.STOPPING;
    }

    public boolean isReloading() {
        return state == State.RELOADING;
    }

    /** The stand-in reloads pack and host together with the rest. */
    public boolean isReloadingPack() {
        return state == State.RELOADING;
    }

    public boolean isReloadingHost() {
        return state == State.RELOADING;
    }

    public boolean isEnabling() {
        return state == State.ENABLING;
    }

    public boolean isFullyLoaded() {
        return state == State.LOADED;
    }
}
