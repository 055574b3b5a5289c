/*
 * Adds no behaviour of its own: it passes the parameters provider, console UI and section factory
 * to TeamForgeVersionInitHandler.
 */
package com.galroto.gerrit.teamforge;

import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.Section;
import com.google.inject.Inject;

public class TeamForge62InitHandler extends TeamForgeVersionInitHandler {

  @Inject
  TeamForge62InitHandler(
      IntegrationParamsProvider tfParams,
      ConsoleUI ui,
      Section.Factory sectionFactory) {
    super(tfParams, ui, sectionFactory);
  }
}
