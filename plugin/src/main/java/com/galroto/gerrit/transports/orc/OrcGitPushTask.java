/*
 * Wraps one OrcData item as a dispatcher task for the git-push queue. The dispatcher asks it for a
 * name, a queue name and a JSON body for a given sak, and the injected Gson serializes a Payload
 * built from the api version, that sak and the data.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcGitPushTask extends RabbitMqDispatcher.Task {

    private static final Logger LOG = LoggerFactory.getLogger(OrcGitPushTask.class);
    private final Gson gson;
    private final OrcData data;

    @Inject
    OrcGitPushTask(Gson gson, @Assisted OrcData data) {
        this.gson = gson;
        this.data = data;
    }

    @Override
    String name() {
        return data.getDataDescription();
    }

    @Override
    String jsonPayload(String sak) {
        return gson.toJson(new Payload(sak, data));
    }
    
    @Override
    String queueName() {
        return OrcEvent.QueueType.GIT_PUSH.getQueueName();
    }

    @Override
    Logger log() {
        return LOG;
    }
    
    
    /**
     * With the Gson provided by OrcNotificationModule, these fields serialize as api_version,
     * source_association_key and custom_data.
     */
    private static class Payload {
        final String apiVersion = "1";
        final String sourceAssociationKey;
        final OrcData customData;

        public Payload(String sak, OrcData customData) {
            sourceAssociationKey = sak;
            this.customData = customData;
        }
        
        
    }

    /**
     * Assisted factory: data comes from create(), Gson is injected.
     */
    interface Factory {
        public OrcGitPushTask create(OrcData data);
    }
}
