package com.galroto.gerrit.webhooks;

import com.google.gerrit.server.events.ProjectEvent;

import java.util.Optional;

/**
 * A transformer for {@link com.google.gerrit.server.events.Event}s. Allows to ignore
 * some events using {@link #ignore(ProjectEvent)} method and
 * transforms passed events.
 *
 * @param <T> a type of event to transform.
 */
public interface EventTransformer<T extends ProjectEvent> {

  /**
   * A no-op implementation of {@link EventTransformer}, which ignores all events
   * by default.
   */
  EventTransformer<ProjectEvent> NO_OP = new EventTransformer<ProjectEvent>() {
    @Override
    public boolean ignore(ProjectEvent event) {
      // Every event is ignored, so this transformer turns the whole stream off. apply still
      // answers safely if it is called anyway.
      return true;
    }

    @Override
    public Optional<Event> apply(ProjectEvent event) {
      // Returns an empty Optional rather than null, so callers can chain Optional operations
      // without a null check.
      return Optional.empty();
    }
  };

  /**
   * A marker interface for transformed types.
   * Contains no methods, serves just as a marker.
   */
  interface Event {}

  /**
   * Determines whether given event should be ignored.
   *
   * @param event an event to check.
   * @return true, if this event is ignored, false otherwise.
   */
  boolean ignore(T event);

  /**
   * Transforms incoming event.
   *
   * @param object an event to transform.
   * @return transformed event.
   */
  Optional<Event> apply(T object);
}
