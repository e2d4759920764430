package com.facebook.ods;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * A Guice module that binds an OBC client connecting via IPC.
 *
 * Injection of this module expects the following bindings:
 * {@code @Inject ThriftClientManager}
 * {@code @Inject OBCIpcClientConfig}
 */
public class OBCIpcClientModule extends AbstractModule {
    @Override
    protected void configure() {
        // Singleton: all OBCClient injections share one queue and dispatcher.
        bind(OBCClient.class).to(OBCIpcClient.class).in(Scopes.SINGLETON);
    }
}
