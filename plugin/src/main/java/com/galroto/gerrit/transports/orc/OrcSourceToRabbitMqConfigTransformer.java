/*
 * Converts each configured ORC source into a RabbitMQ connection config bound to one queue type
 * and one project. The queue type and project name are fixed when the Factory creates the
 * transformer. The credentials, server, source association key and source id come from each source
 * passed to apply, so one instance can be mapped over a list of sources.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.function.Function;

public class OrcSourceToRabbitMqConfigTransformer implements Function<OrcSources.OrcSource, OrcRabbitMqConfig> {

    private final OrcEvent.QueueType queueType;
    private final String projectName;

    @Inject
    OrcSourceToRabbitMqConfigTransformer(@Assisted OrcEvent.QueueType queueType, @Assisted String projectName) {
        this.queueType = queueType;
        this.projectName = projectName;
    }

    @Override
    public OrcRabbitMqConfig apply(OrcSources.OrcSource input) {
        // A new builder on each call keeps the configs built for different sources independent of
        // each other.
        OrcRabbitMqConfig.Builder builder = new OrcRabbitMqConfig.Builder();

        return builder
                .withQueueType(queueType)
                .withProjectName(projectName)
                .withUser(input.queueUsername)
                .withPass(input.queuePassword)
                .withServer(input.queueServer)
                .withSak(input.sourceAssociationKey)
                .withSourceId(input.id)
                .build();
    }

    interface Factory {
        OrcSourceToRabbitMqConfigTransformer create(OrcEvent.QueueType queueType, String projectName);
    }
}
