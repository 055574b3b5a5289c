/*
 * Fills a PatchSetInfoDTO from a Gerrit PatchSetInfo: author and committer account ids are wrapped
 * in GerritUserDTO with the given user factory, and the commit message is kept as is.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.server.IdentifiedUser;

public class GerritPatchSetInfoDTO extends PatchSetInfoDTO {

  /**
   * Author and committer are the accounts found for their emails; with no single such account
   * the user has no name.
   */
  public GerritPatchSetInfoDTO(PatchSetInfo patchSetInfo, IdentifiedUser.GenericFactory userFactory) {
    super(new PatchSetInfoDTO.Builder()
        .author(new GerritUserDTO(patchSetInfo.getAuthor().getAccount(), userFactory))
        .committer(new GerritUserDTO(patchSetInfo.getCommitter().getAccount(), userFactory))
        .message(patchSetInfo.getMessage()));
  }
}
