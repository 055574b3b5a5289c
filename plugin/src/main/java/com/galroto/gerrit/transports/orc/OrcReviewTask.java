/*
 * Wraps one OrcData item as a dispatcher task aimed at the review queue. The dispatcher passes a
 * source association key to jsonPayload, and Gson serializes that key together with the data into
 * a versioned Payload. Both name and toString draw on the data's description. Instances come from
 * the assisted-injection Factory, which supplies the OrcData while Gson is injected.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OrcReviewTask extends RabbitMqDispatcher.Task {

    private static final Logger LOG = LoggerFactory.getLogger(OrcReviewTask.class);

    private final Gson gson;
    private final OrcData data;

    @Inject
    OrcReviewTask(Gson gson, @Assisted OrcData data) {
        this.gson = gson;
        this.data = data;
    }

    @Override
    String jsonPayload(String sak) {
        // The key is a call argument rather than a field, so one task can yield payloads for
        // different keys.
        return gson.toJson(new Payload(sak, data));
    }

    @Override
    public String name() {
        return data.getDataDescription();
    }

    @Override
    String queueName() {
        return OrcEvent.QueueType.REVIEW.getQueueName();
    }

    @Override
    Logger log() {
        return LOG;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name())
                .add("data", data)
                .toString();
    }

    /**
     * Gson writes these field names as JSON keys, so renaming a field changes the message format
     * the receiver sees.
     */
    private static class Payload {
        /**
         * Gson includes final instance fields, so every payload carries apiVersion with the
         * constant value "1".
         */
        final String apiVersion = "1";
        final String sourceAssociationKey;
        final OrcData requestData;

        public Payload(String sak, OrcData requestData) {
            this.requestData = requestData;
            this.sourceAssociationKey = sak;
        }
    }

    interface Factory {
        OrcReviewTask create(OrcData data);
    }
}
