/*
 * Produces runnable Python source for one push by taking the wrapper template and replacing each
 * placeholder with its parameter value, escaped for a Python string literal. Instances come from
 * Factory through assisted injection, which pairs the shared template provider with per-push
 * params.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;

public class MultiMailPythonScript extends PythonScript {

  private final MultiMailParams params;
  private final MultiMailWrapperProvider templateProvider;

  @Inject
  MultiMailPythonScript(MultiMailWrapperProvider templateProvider,
      @Assisted MultiMailParams params) {
    this.params = params;
    this.templateProvider = templateProvider;
  }

  @Override
  String get() {
    String template = templateProvider.get();
    // Each replace works on the output of the previous one and replaces every occurrence of the
    // token.
    for(Map.Entry<String, String> param : params.params().entrySet()) {
      template = template.replace(param.getKey(),
          escapePythonString(param.getValue()));
    }
    return template;
  }

  /**
   * Makes a value safe inside a quoted Python literal; a'b\c becomes a\'b\\c, and a newline
   * becomes \x0a.
   */
  private static String escapePythonString(String value) {
    if(value == null) {
      // Null yields an empty string.
      return "";
    }
    final StringBuilder escaped = new StringBuilder(value.length());
    for(char c : value.toCharArray()) {
      if(c == '\\' || c == '\'' || c == '"') {
        escaped.append('\\').append(c);
      } else if(c < 0x20 || c == 0x7f) {
        escaped.append(String.format("\\x%02x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public interface Factory {
    MultiMailPythonScript create(MultiMailParams params);
  }
}
