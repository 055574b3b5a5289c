/*
 * Fills a ChangeDTO from a Gerrit Change, wrapping the owner's account id in a GerritUserDTO built
 * with the given user factory.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.IdentifiedUser;

public class GerritChangeDTO extends ChangeDTO {

  /**
   * The branch is the full ref name (refs/heads/...); the topic is null when the change has none.
   */
  public GerritChangeDTO(Change change, IdentifiedUser.GenericFactory userFactory) {
    super(new ChangeDTO.Builder()
        .owner(new GerritUserDTO(change.getOwner(), userFactory))
        .branch(change.getDest().get())
        .topic(change.getTopic()));
  }
}
