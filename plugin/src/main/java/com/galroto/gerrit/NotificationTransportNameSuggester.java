/*
 * A contract for listing suggestions for a repository name and a name prefix.
 */
package com.galroto.gerrit;

import java.util.List;

/**
 * Suggests transport targets (title and id) of a repository whose name starts with a prefix.
 */
public interface NotificationTransportNameSuggester {

    /**
     * An immutable value that pairs a title with an id through public final fields, set once in
     * the constructor.
     */
    class Suggestion {
        public final String title;
        public final String id;

        public Suggestion(String title, String id) {
            this.title = title;
            this.id = id;
        }
    }

    List<Suggestion> suggest(String repoName, String prefix);
}
