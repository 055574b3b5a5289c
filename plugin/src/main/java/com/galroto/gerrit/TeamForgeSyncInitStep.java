/*
 * Runs the plugin's Gerrit init step. run sets up log4j and then checks the TeamForge SOAP
 * connection, repeating while the operator asks to re-enter parameters. After a successful
 * connection it runs initWithTeamForge. postRun ensures the Verified label. Unrecoverable failures
 * are handed to GerritKiller with a message and either an exit code or the causing exception.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.TeamForgeInitHandler;
import com.galroto.gerrit.teamforge.VerifiedLabelEnsurer;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.pgm.init.api.ConsoleUI;
import com.google.gerrit.pgm.init.api.InitStep;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.URI;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Init for Gerrit - TeamForge Sync plugin.
 */
public class TeamForgeSyncInitStep implements InitStep {
    /**
     * Exit code passed to GerritKiller when the connection works but initWithTeamForge returns
     * false.
     */
    private static final int ERROR_TEAMFORGE_INIT_FAILED = 2;
    /**
     * Left-aligned level padded to five characters, the simple class name, then the message and a
     * line separator.
     */
    private static final String PATTERN = "%-5p %C{1} - %m%n";

    private final ConsoleUI ui;
    private final GerritKiller gerritKiller;
    private final Provider<TeamForgeInitHandler.TeamForgeInitHandlerProvider> moduleProvider;
    private final VerifiedLabelEnsurer verifiedLabel;

    /**
     * Creates Sync Plugin init handler.
     *
     * @param ui           - UI for init dialog.
     * @param gerritKiller - Gerrit killer handler.
     * @param moduleProvider  - module provider.
     * @param verifiedLabel   - the label ensurer.
     */
    @Inject
    TeamForgeSyncInitStep(ConsoleUI ui, GerritKiller gerritKiller,
                          Provider<TeamForgeInitHandler.TeamForgeInitHandlerProvider> moduleProvider,
                          VerifiedLabelEnsurer verifiedLabel) {
        this.ui = ui;
        this.gerritKiller = gerritKiller;
        this.moduleProvider = moduleProvider;
        this.verifiedLabel = verifiedLabel;
    }

    @Override
    public void run() throws Exception {
        ui.message("\n*** TeamForge Sync Plugin init\n");

        initLogging();
        Logger log = LoggerFactory.getLogger(TeamForgeSyncInitStep.class);
        log.info("Gerrit sync init step was started");

        configureConnectionToTeamForgeWithRetry();

        ui.message("\n*** TeamForge Sync Plugin init was finished successfully\n");
        log.info("Gerrit sync init step was finished successfully.");
    }

    @Override
    public void postRun() throws Exception {
        ui.message("\n*** TeamForge Sync Plugin post-init\n");

        verifiedLabel.ensure();

        ui.message("\n*** TeamForge Sync Plugin post-init was finished successfully\n");
    }

    private void initLogging() {
        String log4jProperties = System.getProperty("log4j.configuration");
        // The log4j.configuration system property must be a URI; if it is unset or empty, the
        // console defaults are used.
        if (Strings.isNullOrEmpty(log4jProperties)) {
            initDefaultLogging();
        } else {
            // The repository is reset first so that appenders from an earlier configuration do not
            // remain.
            org.apache.log4j.Logger.getRootLogger().getLoggerRepository().resetConfiguration();
            try {
                URI uri = new URI(log4jProperties);
                PropertyConfigurator.configure(uri.toURL());
            } catch (Exception e) {
                ui.error("Error while configuring the logging module: \n" + e.getMessage());
                initDefaultLogging();
            }
        }
    }

    private void initDefaultLogging() {
        ConsoleAppender appender = new ConsoleAppender();
        appender.setLayout(new PatternLayout(PATTERN));
        // only fatal messages reach the console
        appender.setThreshold(Level.FATAL);
        appender.activateOptions();
        // Reset comes before the appender is added, so this console appender is the root logger's
        // only appender.
        org.apache.log4j.Logger.getRootLogger().getLoggerRepository().resetConfiguration();
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
    }

    private void configureConnectionToTeamForgeWithRetry() {
        boolean shouldTryAgain = false;

        // At least one attempt is made, and the loop repeats only while connectToTeamForge returns
        // true, meaning the operator chose to retry.
        do {
            shouldTryAgain = connectToTeamForge();
        } while (shouldTryAgain);
    }

    private boolean connectToTeamForge() {
        // A new handler provider is obtained from the Provider on every attempt.
        TeamForgeInitHandler.TeamForgeInitHandlerProvider initProvider = moduleProvider.get();
        TeamForgeInitHandler initHandler = initProvider.get();
        try {
            ui.message("Checking TeamForge SOAP connection using the entered configuration parameters...\n");

            Optional<String> sessionId = initHandler.getSessionId();
            // An empty session id counts as a failed connection even though no exception was
            // thrown.
            if (sessionId.isPresent()) {
                ui.message("* TeamForge SOAP connection succeeded!\n");
                // When TeamForge init fails, GerritKiller is called with exit code 2, and false is
                // still returned so the loop stops.
                if (!initHandler.initWithTeamForge()) {
                    String msg = String.format("TeamForge Sync Plugin init failed with result: %d%n", ERROR_TEAMFORGE_INIT_FAILED);
                    gerritKiller.execute(msg, ERROR_TEAMFORGE_INIT_FAILED);
                }
                return false;
            } else {
                return retryIfRequestedOrExit(null);
            }
        } catch (Exception e) {
            return retryIfRequestedOrExit(e);
        }
    }

    private boolean retryIfRequestedOrExit(Exception e) {
        String msg;
        // Falls back to a generic message when there is no exception, as with an empty session id,
        // or when its message is null.
        if ((e != null) && (e.getMessage() != null)) {
            msg = e.getMessage();
        } else {
            msg = "TeamForge SOAP connection failed.";
        }
        // In batch mode there is no prompt, so the step always terminates; interactively the
        // default answer is yes.
        if (!ui.isBatch() && ui.yesno(true, "* TeamForge SOAP connection failed. Would you like to try entering different " +
                "configuration parameters for TeamForge SOAP? ")) {
            return true;
        }
        String errorMsg = String.format("Unable to verify TeamForge SOAP connection:'%s'. Terminating.%n", msg);
        // The exception passed here is null when the session id was absent.
        gerritKiller.execute(errorMsg, e);
        return false;
    }
}
