/*
 * Turns Gerrit change-merged events into ChangeMergeEvent payloads. The inherited ignore() filters
 * internal refs by name. apply() converts the event part by part with injected helpers and always
 * returns a present Optional. The new revision of the Gerrit event becomes the after field.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.webhooks.EventTransformer;
import com.galroto.gerrit.webhooks.TeamForgeConfiguration;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Optional;

class ChangeMergeEventTransformer extends AbstractChangeEventTransformer<ChangeMergedEvent> {

  private final DateTimeTransformer toDateTime;
  private final RepositoryTransformer toRepository;
  private final TeamForgeProjectTransformer toProject;
  private final Provider<Identity.Builder> provider;
  private final PatchSet.Factory toPatchSetFactory;
  private final ChangeData.Factory toChangeFactory;

  @Inject
  protected ChangeMergeEventTransformer(
      TeamForgeConfiguration cfg,
      DateTimeTransformer toDateTime,
      RepositoryTransformer toRepository,
      TeamForgeProjectTransformer toProject,
      Provider<Identity.Builder> provider,
      PatchSet.Factory toPatchSetFactory,
      ChangeData.Factory toChangeFactory) {
    // Only the internal-ref switch is kept from the configuration, read once here.
    super(cfg.isIgnoreInternalRefs());
    this.toDateTime = toDateTime;
    this.toRepository = toRepository;
    this.toProject = toProject;
    this.provider = provider;
    this.toPatchSetFactory = toPatchSetFactory;
    this.toChangeFactory = toChangeFactory;
  }

  /**
   * The change, patch set and submitter are read from the event through get() at this point. An
   * empty project lookup becomes a null project rather than failing. The repository comes straight
   * from the project name key, and the creation time is formatted by DateTimeTransformer.
   */
  @Override
  public Optional<EventTransformer.Event> apply(ChangeMergedEvent event) {
    ChangeMergeEvent.Builder builder = new ChangeMergeEvent.Builder()
        .withChange(toChangeFactory.create(event.change.get()))
        .withPatchSet(toPatchSetFactory.create(event.patchSet.get()))
        .withProject(toProject.apply(event.getProjectNameKey()).orElse(null))
        .withRepository(toRepository.apply(event.getProjectNameKey()))
        .withRef(event.refName)
        .withEventCreatedOn(toDateTime.apply(event.eventCreatedOn))
        .withAfter(event.newRev)
        .withSubmitter(provider.get().withAccount(event.submitter.get()).build());
    return Optional.of(builder.build());
  }
}
