/*
 * Feeds the transport name box with server-side suggestions for the typed prefix and remembers,
 * for every suggestion shown, which id belongs to which title, so the box can turn a chosen title
 * back into an id through getIdForTile.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.galroto.gerrit.client.notifications.NotificationNameSuggestion;
import com.galroto.gerrit.client.notifications.NotificationNameSuggestionCollection;
import com.google.common.collect.Lists;
import com.google.gerrit.client.rpc.GerritCallback;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NotificationConfigNameSuggestOracle extends SuggestOracle {

  private final String pluginName;
  private final String projectName;
  /**
   * Title to id across all responses so far; it is never cleared, and a title returned again keeps
   * the id from the latest response.
   */
  private final Map<String, String> suggestions;

  NotificationConfigNameSuggestOracle(String pluginName, String projectName) {
    suggestions = new HashMap<String, String>();
    this.pluginName = pluginName;
    this.projectName = projectName;
  }

  @Override
  public void requestSuggestions(final Request request, final Callback callback) {
    // The complete query text is sent as the prefix; the response arrives asynchronously and is
    // handed back together with the original request object.
    String prefix = request.getQuery();
    NotificationConfigResourceInfo.suggest(pluginName, projectName, prefix,
        new GerritCallback<NotificationNameSuggestionCollection>() {
          @Override
          public void onSuccess(
              NotificationNameSuggestionCollection result) {
            List<Suggestion> suggest =
                Lists.newArrayListWithCapacity(result.length());
            for (int i = 0; i < result.length(); i++) {
              NotificationNameSuggestion suggestion = result.get(i);
              suggest.add(new Suggest(suggestion.getTitle()));
              suggestions.put(suggestion.getTitle(), suggestion.getId());
            }

            callback.onSuggestionsReady(request, new Response(suggest));
          }
        });
  }

  /**
   * Returns null for a title that no response has contained.
   */
  String getIdForTile(String tile) {
    return suggestions.get(tile);
  }

  /**
   * Both strings are the title, so picking a suggestion writes the title, not the id, into the
   * box.
   */
  static class Suggest implements Suggestion {
    private final String title;

    private Suggest(String title) {
      this.title = title;
    }

    @Override
    public String getDisplayString() {
      return title;
    }

    @Override
    public String getReplacementString() {
      return title;
    }
  }
}
