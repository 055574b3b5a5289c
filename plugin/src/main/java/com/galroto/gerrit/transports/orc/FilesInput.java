/*
 * Supplies the files touched by one patch set of a change as PatchAttribute records, as the query
 * passed to AdditionalChangeDataProvider.getData. It finds the change's patch set whose number
 * matches the event, reads that patch set's patch list from PatchListCache and converts each
 * entry. Instances are made per event through the assisted Factory, with the cache injected by
 * Guice.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.reviewdb.client.PatchSet;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.patch.PatchListCache;
import com.google.gerrit.server.patch.PatchListEntry;
import com.google.gerrit.server.patch.PatchListNotAvailableException;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FilesInput extends AdditionalChangeDataProvider.Input<List<PatchAttribute>> {

    private static final Logger LOG = LoggerFactory.getLogger(FilesInput.class);
    /**
     * Copies the new and old names, the change type and the line counts of one entry. A null entry
     * maps to null rather than throwing, and Collectors.toList keeps such nulls in the result.
     */
    private static final Function<PatchListEntry, PatchAttribute> TO_PATCH_ATTRIB = new Function<PatchListEntry, PatchAttribute>() {
        @Override
        public PatchAttribute apply(PatchListEntry input) {
            if (input == null) {
                return null;
            }
            PatchAttribute attribute = new PatchAttribute();
            attribute.file = input.getNewName();
            attribute.fileOld = input.getOldName();
            attribute.type = input.getChangeType();
            attribute.deletions = input.getDeletions();
            attribute.insertions = input.getInsertions();

            return attribute;
        }
    };
    private final PatchListCache patchListCache;

    @Inject
    FilesInput(PatchListCache patchListCache, @Assisted PatchSetEvent event) {
        super(event);
        this.patchListCache = patchListCache;
    }

    /**
     * Provides list of files which were modified in the patch set of the event.
     * <p>
     * If the patch set is not found or getting its patch list fails the empty list is returned.
     *
     * @return list of files with some patch attributes
     */
    @Override
    List<PatchAttribute> getChangeData(ReviewDb db, ChangeData changeData) throws OrmException {
        // The event's patch set number is compared with getPatchSetId of each stored patch set.
        // The first match wins, and no match yields an empty list.
        final int number = event.patchSet.get().number;
        final Optional<PatchSet> patchSetData = changeData.patchSets()
            .stream().filter(p -> number == p.getPatchSetId()).findFirst();
        if (!patchSetData.isPresent()) {
            return Collections.emptyList();
        }
        final PatchList patchList;
        try {
            // A failed lookup is logged at info level and becomes an empty list, so callers cannot
            // tell it apart from a patch set with no files or one that was not found.
            patchList = patchListCache.get(changeData.change(), patchSetData.get());
        } catch (PatchListNotAvailableException e) {
            LOG.info("Getting patch set list for change {} in project {} failed",
                event.change.get().id, event.change.get().project, e);
            return Collections.emptyList();
        }

        // The result keeps the order of getPatches, with one attribute per entry.
        return patchList.getPatches()
            .stream()
            .map(TO_PATCH_ATTRIB)
            .collect(Collectors.toList());
    }

    /**
     * Assisted-inject factory: the caller supplies the event, and Guice supplies the
     * PatchListCache.
     */
    interface Factory {

        FilesInput create(PatchSetEvent event);
    }
}
