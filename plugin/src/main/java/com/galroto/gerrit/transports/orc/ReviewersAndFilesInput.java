/*
 * Combines a ReviewersInput and a FilesInput built from the same patch-set event, so one
 * getChangeData call returns both lists as a ReviewersAndFiles pair.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

/**
 * The reviewers and the files of a change, read together.
 */
class ReviewersAndFilesInput
        extends AdditionalChangeDataProvider.Input<ReviewersAndFilesInput.ReviewersAndFiles> {

    /**
     * Keeps both lists as given, and nothing copies them.
     */
    static class ReviewersAndFiles {
        final List<AccountAttribute> reviewers;
        final List<PatchAttribute> files;

        /**
         * Starts with two empty, mutable lists.
         */
        ReviewersAndFiles() {
            this(new ArrayList<>(), new ArrayList<>());
        }

        ReviewersAndFiles(List<AccountAttribute> reviewers, List<PatchAttribute> files) {
            this.reviewers = reviewers;
            this.files = files;
        }
    }

    interface Factory {
        ReviewersAndFilesInput create(PatchSetEvent event);
    }

    private final ReviewersInput reviewers;
    private final FilesInput files;

    @Inject
    ReviewersAndFilesInput(ReviewersInput.Factory reviewersFactory,
            FilesInput.Factory filesFactory, @Assisted PatchSetEvent event) {
        super(event);
        // Both inner inputs are created once here and reused for every getChangeData call.
        this.reviewers = reviewersFactory.create(event);
        this.files = filesFactory.create(event);
    }

    @Override
    ReviewersAndFiles getChangeData(ReviewDb db, ChangeData changeData) throws OrmException {
        // Reads reviewers before files, and both reads get the same db and change data. An
        // OrmException from either read ends the call, so no partial pair is returned.
        return new ReviewersAndFiles(reviewers.getChangeData(db, changeData),
                files.getChangeData(db, changeData));
    }
}
