/*
 * Loads the linked-app icon as raw bytes from a PNG resource stored next to this class on the
 * classpath.
 */
package com.galroto.gerrit.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProjectLinkedAppIconProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectLinkedAppIconProvider.class);
    
    @Inject
    public ProjectLinkedAppIconProvider(){}
    
    public byte[] get() {
        InputStream inputStream = getClass().getResourceAsStream("linkedAppIcon.png");
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            LOG.warn(String.format("Unabled to load likedApp icon file '%s'", "linkedAppIcon.png"));
            // A read failure is logged as a warning and returns null instead of throwing, so
            // callers must handle null.
            return null;
        }
    }

}
