/*
 * Builds the filters and the mapper that turn forum rows into name suggestions: a case-insensitive
 * title prefix test, an ID prefix test and a conversion to a title and ID pair. Both tests reject
 * null rows.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.NotificationTransportNameSuggester.Suggestion;

import java.util.function.Function;
import java.util.function.Predicate;

class Functions {

  static final Predicate<Forum2SoapRow> forumTitleStartsWith(final String prefix) {
    return new Predicate<Forum2SoapRow>() {

      @Override
      public boolean test(Forum2SoapRow input) {
        // Both sides are lowercased, so the prefix "Dev" matches the title "development notes".
        return input != null && input.getTitle().toLowerCase().startsWith(prefix.toLowerCase());
      }
    };
  }

  static final Predicate<Forum2SoapRow> forumIdStartsWith(final String prefix) {
    return new Predicate<Forum2SoapRow>() {

      @Override
      public boolean test(Forum2SoapRow input) {
        // The test matches only when the typed prefix itself begins with "forum", and this check
        // is case-sensitive. For example, "forum12" matches the ID "forum1234", but "12" matches
        // no ID.
        return prefix.startsWith("forum") && input != null && input.getId().startsWith(prefix);
      }
    };
  }

  static final Function<Forum2SoapRow, Suggestion> TO_SUGGESTION =
      new Function<Forum2SoapRow, Suggestion>() {

        @Override
        public Suggestion apply(Forum2SoapRow input) {
          if (input == null) {
            return null;
          }
          return new Suggestion(input.getTitle(), input.getId());
        }
      };
}
