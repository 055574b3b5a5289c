package com.galroto.gerrit.teamforge;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Provider that feeds process id value, read from the gerrit.pid file
 * or, when that file is absent, taken from the runtime name of the current java process.
 */
@Singleton
class ProcessIdProvider {
    private final String pid;

    /**
     * @param sitePaths Gerrit sitePaths provider
     * @throws FileNotFoundException when the pid file cannot be opened
     */
    @Inject
    ProcessIdProvider(SitePaths sitePaths) throws FileNotFoundException {
        // The pid file is looked up in the site logs directory.
        File pidFile = new File(sitePaths.logs_dir.toFile(), "gerrit.pid");
        if (!pidFile.exists()) {
            // Without the pid file, the JVM runtime name is used. Its format can differ from the
            // file's contents.
            pid = ManagementFactory.getRuntimeMXBean().getName();
        } else {
            try (Scanner scanner = new Scanner(pidFile, StandardCharsets.UTF_8.name())) {
                // Only the first line is used. An empty file makes nextLine throw
                // NoSuchElementException.
                pid = scanner.nextLine();
            }
        }
    }

    /**
     * @return id of current process
     */
    public String get() {
        return pid;
    }
}
