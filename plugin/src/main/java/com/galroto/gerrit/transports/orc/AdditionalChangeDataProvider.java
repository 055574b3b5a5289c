package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for getting additional data about a change. It opens db connection
 * and allows querying for data of type T.
 */
@Singleton
public class AdditionalChangeDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AdditionalChangeDataProvider.class);
    private final SchemaFactory<ReviewDb> dbFactory;
    private final ChangeData.Factory changeDataFactory;


    @Inject
    AdditionalChangeDataProvider(SchemaFactory<ReviewDb> dbFactory, ChangeData.Factory changeDataFactory) {
        this.dbFactory = dbFactory;
        this.changeDataFactory = changeDataFactory;
    }

    /**
     * Provides data of type T for the change of the given PatchSetEvent.
     *
     * @param inputData helper data for fetching data of type T
     * @param <T>       type of data
     * @return data of type T, or absent Optional in case of exception
     */
    public <T> Optional<T> getData(Input<T> inputData) {
        // The change number is turned into a decimal string and parsed back into a Change.Id. For
        // example, 1234 becomes "1234".
        final ChangeAttribute change = inputData.event.change.get();
        final Change.Id changeId = Change.Id.parse(Integer.toString(change.number));
        // Each call opens its own ReviewDb connection. Try-with-resources closes it even when the
        // Input throws.
        try (ReviewDb db = dbFactory.open()) {
            final ChangeData changeData = changeDataFactory.create(db, inputData.event.project, changeId);
            // A null result from the Input also becomes absent, so callers cannot tell "no data"
            // from a failed query.
            return Optional.fromNullable(inputData.getChangeData(db, changeData));
        } catch (OrmException e) {
            // Only OrmException is caught here; runtime exceptions thrown by the Input reach the
            // caller.
            LOG.error("Getting data for change {} in project {} failed.", change.id, change.project, e);
            return Optional.absent();
        }
    }


    /**
     * A primitive interface for getting data of type T, it is used as input the method getData
     *
     * @param <T> type of data which must be provided by specifying this helper class
     */
    abstract static class Input<T> {

        /**
         * The change and patch set of this event decide what getChangeData queries.
         */
        protected final PatchSetEvent event;

        Input(PatchSetEvent event) {
            this.event = event;
        }

        /**
         * Provides interface for later querying of data of type T from ChangeData
         * @param db GWTORM DB object
         * @param changeData ChangeData object
         * @return general object of type T
         * @throws OrmException in case of some exceptions
         */
        abstract T getChangeData(ReviewDb db, ChangeData changeData) throws OrmException;
    }

}
