/*
 * Loads a Properties object from a file path supplied through an assisted-injection factory. It
 * never throws: an empty name, a missing or unreadable file, or a read error each return the
 * Properties object with the failure logged at debug level.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesProvider implements Provider<Properties>{
    private static final Logger LOG = LoggerFactory.getLogger(
            PropertiesProvider.class);
    private final String fileName;

    /**
     * Assisted-inject factory, so each caller can get a provider bound to its own file name.
     */
    public interface Factory{
        PropertiesProvider get(@Assisted String fileName);
    }

    @Inject
    public PropertiesProvider(@Assisted String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Properties get() {
        Properties fileProperties = new Properties();
        if (Strings.isNullOrEmpty(fileName)) {
            LOG.debug("Empty file name was provided");
            return fileProperties;
        }

        File source = new File(fileName);
        // Reading is skipped when the file is absent or unreadable, and an empty Properties object
        // is returned.
        if (!source.exists() || !source.canRead()) {
            LOG.debug("File {}, does not exist or cannot be accessed", fileName);
            return fileProperties;
        }

        try (FileInputStream sourceStream = new FileInputStream(source)){
            fileProperties.load(sourceStream);
        } catch (IOException e) {
            LOG.debug("Exception was thrown while properties {}, were loaded",
                      fileName, e);
        }

        return fileProperties;
    }
}
