/*
 * Adapts a Gerrit PatchList to the plugin's PatchListDTO. Line counts are copied when the object
 * is constructed. The file list is built from the patch entries on first use.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableList;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.server.patch.PatchList;

import java.util.stream.Collectors;

public class GerritPatchListDTO extends PatchListDTO {

  private final PatchList patchList;

  public GerritPatchListDTO(PatchList patchList) {
    // Passing null files makes the inherited field the marker that getFiles() tests to decide
    // whether the list still has to be built.
    super(new PatchListDTO.Builder()
        .linesInserted(patchList.getInsertions())
        .linesDeleted(patchList.getDeletions())
        .files(null));
    this.patchList = patchList;
  }

  @Override public int getFilesModified() {
    // Goes through getFiles() rather than the field, so the count is correct even before the list
    // has been built.
    return getFiles().size();
  }

  @Override public ImmutableList<String> getFiles() {
    // The /COMMIT_MSG and /MERGE_LIST entries are dropped, so both the file list and
    // getFilesModified() count only real files.
    if (files == null) {
      files = ImmutableList.copyOf(
          patchList.getPatches().stream()
              .map(patch -> patch.getNewName())
              .filter(filename -> !Patch.isMagic(filename))
              .collect(Collectors.toList()));
    }
    return files;
  }
}
