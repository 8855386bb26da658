// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent): a lifecycle event handing out a registrar, fired again on reload.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    R registrar();
}
