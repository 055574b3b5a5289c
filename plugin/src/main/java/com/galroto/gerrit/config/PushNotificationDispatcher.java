/*
 * Declares the callback that receives a queued ref-update event together with the commits it
 * touched, plus a shared instance that does nothing.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;

public interface PushNotificationDispatcher {

   void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
         CommitObjectSpecificationCreator.CommitsToUpdate commits);
   
   /**
    * Ignores every dispatch.
    */
   PushNotificationDispatcher NO_OP = new PushNotificationDispatcher() {
      // Empty body, so this instance fits wherever a dispatcher is required but pushes should go
      // nowhere.
      public void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            CommitObjectSpecificationCreator.CommitsToUpdate commits) { }
   };
}
