package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.google.gerrit.extensions.annotations.PluginData;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The quality gates an administrator made available: the *.xml files in the plugin's data
 * directory (looked up when first listed), read on each call. Files that are not valid gates are
 * skipped.
 */
@Singleton
public class QualityGateProvider {
    private static final Logger LOG = LoggerFactory.getLogger(QualityGateProvider.class);

    private final Provider<Path> dataDir;

    @Inject
    QualityGateProvider(@PluginData Provider<Path> dataDir) {
        this.dataDir = dataDir;
    }

    public Collection<Document> get() {
        List<Document> gates = new ArrayList<>();
        Path dir = dataDir.get();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
            for (Path file : files) {
                try {
                    String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    QualityGateXmlHelper.validateXML(xml);
                    gates.add(QualityGateXmlHelper.parse(xml));
                } catch (AppException | IOException e) {
                    LOG.warn("Skipping quality gate file {}", file, e);
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot list quality gates in {}", dir, e);
        }
        return gates;
    }
}
