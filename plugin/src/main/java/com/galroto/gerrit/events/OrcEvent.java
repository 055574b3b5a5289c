/*
 * Describes an event that can produce orchestration data and that names both its target queue and
 * its project.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;

public interface OrcEvent {
   Optional<OrcData> getOrcData();

   QueueType getQueueType();

   String getProjectName();

   public enum QueueType {
      /**
       * Each queue type pairs a source-type label with a queue name; PatchSetRelatedEvent returns
       * REVIEW for every patch-set event.
       */
      REVIEW("Review", "orchestrate.reviews"), 
      GIT_PUSH("XDS", "orchestrate.custom");

      private final String sourceType;
      private final String queueName;

      private QueueType(String sourceType, String queueName) {
         this.sourceType = sourceType;
         this.queueName = queueName;
      }

      public String getSourceType() {
         return sourceType;
      }

      public String getQueueName() {
         return queueName;
      }
   }
}
