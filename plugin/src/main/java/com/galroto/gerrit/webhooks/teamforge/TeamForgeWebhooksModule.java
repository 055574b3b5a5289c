/*
 * Wires the plugin into the webhooks framework: EventProcessor requests go to
 * EventProcessorSelector, and assisted-inject factories are generated for PatchSet.Factory and
 * ChangeData.Factory, which the event transformers inject.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.gerrit.extensions.config.FactoryModule;
import com.googlesource.gerrit.plugins.webhooks.EventProcessor;
import com.googlesource.gerrit.plugins.webhooks.ProcessorModule;

public class TeamForgeWebhooksModule extends ProcessorModule {

    @Override
    protected void configure() {
        bind(EventProcessor.class).to(EventProcessorSelector.class);
        install(new FactoryModule() {
            @Override
            protected void configure() {
                factory(PatchSet.Factory.class);
                factory(ChangeData.Factory.class);
            }
        });
    }

}
