/*
 * During Gerrit init, adds a Verified label to the All-Projects config when the
 * teamforge.installVerifiedLabel setting asks for it. ensure() loads the config and leaves it
 * alone if the label already exists. Otherwise it writes the function and three values, then
 * saves. Load or save errors go to the console and to the log.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.AllProjectsConfig;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.InitFlags;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifiedLabelEnsurer {

  private static final Logger LOG = LoggerFactory.getLogger(VerifiedLabelEnsurer.class);

  private static final String KEY_LABEL = "label";
  private static final String KEY_FUNCTION = "function";
  private static final String KEY_VALUE = "value";
  private static final String LABEL_VERIFIED = "Verified";

  private final ConsoleUI ui;
  private final AllProjectsConfig allProjectsConfig;
  private final Config gerritCfg;

  @Inject
  VerifiedLabelEnsurer(ConsoleUI ui, InitFlags flags, AllProjectsConfig allProjectsConfig) {
    this.ui = ui;
    this.allProjectsConfig = allProjectsConfig;
    this.gerritCfg = flags.cfg;
  }

  public void ensure() {
    String installLabel = gerritCfg.getString("teamforge", null, "installVerifiedLabel");

    // Only the value y turns this on, ignoring case and surrounding spaces. A missing, empty or
    // any other value skips the install.
    if (Strings.isNullOrEmpty(installLabel) || !"y".equalsIgnoreCase(installLabel.trim())) {
      return;
    }

    try {
      Config cfg = allProjectsConfig.load().getConfig();
      // An existing Verified section is never modified, so running init again keeps any local
      // changes to that label.
      if (cfg == null || cfg.getSubsections(KEY_LABEL).contains(LABEL_VERIFIED)) {
        return;
      }

      cfg.setString(KEY_LABEL, LABEL_VERIFIED, KEY_FUNCTION, "MaxWithBlock");
      cfg.setStringList(
          KEY_LABEL,
          LABEL_VERIFIED,
          KEY_VALUE,
          Arrays.asList(new String[] {"-1 Fails", " 0 No score", "+1 Verified"}));
      allProjectsConfig.save("Configure 'Verified' label");
    } catch (IOException | ConfigInvalidException e) {
      logError(e);
    }
  }

  /**
   * The same message goes to the init console for the operator and to the log, where the stack
   * trace is also kept.
   */
  private void logError(Exception e) {
    String msg = "Verified Lable install failed with error: " + e.getMessage();
    ui.error(msg);
    LOG.error(msg, e);
  }

}
