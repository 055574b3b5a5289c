/*
 * Sends Orc event data to RabbitMQ for one config. The process method picks the review or git-push
 * task factory by the config's queue type, wraps the event's OrcData in that task, and hands it
 * with the config to the dispatcher. Instances are created per config through the assisted
 * Factory, and OrcNotificationConfig caches them.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcRabbitMqTransport {
    private static final Logger LOG = LoggerFactory.getLogger(OrcRabbitMqTransport.class);

    private final OrcRabbitMqConfig descriptor;
    private final RabbitMqDispatcher dispatcher;
    private final OrcReviewTask.Factory reviewTaskFactory;
    private final OrcGitPushTask.Factory gitPushTaskFactory;
    private final OrcCommitSourceCache sourceCache;

    @Inject
    OrcRabbitMqTransport(RabbitMqDispatcher dispatcher,
                               OrcReviewTask.Factory reviewTaskFactory,
                               OrcGitPushTask.Factory gitPushTaskFactory,
                               OrcCommitSourceCache sourceCache,
                               @Assisted OrcRabbitMqConfig descriptor) {
        this.dispatcher = dispatcher;
        this.reviewTaskFactory = reviewTaskFactory;
        this.gitPushTaskFactory = gitPushTaskFactory;
        this.sourceCache = sourceCache;
        this.descriptor = descriptor;
    }

    public void process(OrcEvent event) {
        Optional<OrcData> data = event.getOrcData();
        // Events without data are skipped and nothing is dispatched.
        if(!data.isPresent()) {
            LOG.debug("Event {} has no data to send", event);
            return;
        }
        
        RabbitMqDispatcher.Task task = null;
        // The task type follows the config this transport was built for, not the event.
        switch(descriptor.type) {
        case REVIEW:
            task = reviewTaskFactory.create(data.get());
            // Also looks up the project's commit source in its cache; the result is not used here.
            sourceCache.get(event.getProjectName());
            break;
        case GIT_PUSH:
            task = gitPushTaskFactory.create(data.get());
            break;
            // Unsupported types return before dispatch, so task is never null at the dispatch
            // call.
            default:
                LOG.info("Unsupported queue type {} was provided. Notification {} will not be transported.",
                        descriptor.type, event);
                return;
        }
        
      
        dispatcher.dispatch(descriptor, task);
    }

    interface Factory {
        public OrcRabbitMqTransport create(OrcRabbitMqConfig descriptor);
    }
}
