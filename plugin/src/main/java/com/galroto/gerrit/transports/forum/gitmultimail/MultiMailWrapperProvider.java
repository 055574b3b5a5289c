/*
 * Loads the Python wrapper template resource on the first call to get() and returns the cached
 * text on every later call. Lines are rejoined with "\n", so the text ends in a newline. The
 * singleton scope means the resource is read once for all scripts.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.inject.Singleton;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@Singleton
public class MultiMailWrapperProvider {

  private static final String MULTIMAIL_EXECUTOR_PY_TEMPLATE =
      "multimail_executor.py.template";
  private static final String UTF8 = StandardCharsets.UTF_8.name();

  private String template;

  public String get() {
    // Only the first call reads the resource; later calls skip straight to the return.
    if(template == null) {
      final InputStream in = getClass().
          getResourceAsStream(MULTIMAIL_EXECUTOR_PY_TEMPLATE);
      try(Scanner scanner = new Scanner(in, UTF8)) {
        final StringBuilder scriptBuilder = new StringBuilder();
        while(scanner.hasNextLine()) {
          scriptBuilder.append(scanner.nextLine()).append("\n");
        }
        template = scriptBuilder.toString();
      }
    }
    return template;
  }
}
