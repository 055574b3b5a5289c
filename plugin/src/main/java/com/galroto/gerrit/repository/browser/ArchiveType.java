/*
 * Maps each supported archive kind to a download file extension, an HTTP content type and Gerrit's
 * ArchiveFormat. AllowedFormats is an injectable singleton that indexes every constant by its
 * lowercase name, so a request value such as "tgz" resolves to TGZ, and from there to ".tar.gz"
 * and "application/x-gzip".
 */
package com.galroto.gerrit.repository.browser;

import com.google.common.collect.ImmutableMap;
import com.google.gerrit.server.change.ArchiveFormat;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 *  Lists allowed archive formats with their file extension, content type and Gerrit archive format.
 */
enum ArchiveType {
    TAR(".tar", "application/x-tar", ArchiveFormat.TAR),
    TBZ2(".tar.bz2", "application/x-bzip2", ArchiveFormat.TBZ2),
    TGZ(".tar.gz", "application/x-gzip", ArchiveFormat.TGZ),
    TXZ(".tar.xz", "application/x-xz", ArchiveFormat.TXZ),
    ZIP(".zip", "application/x-zip", ArchiveFormat.ZIP)
    ;

    private final String extension;
    private final String contentType;
    private final ArchiveFormat format;

    @Singleton
    static class AllowedFormats {
        /**
         * Built once in the constructor and never changed afterwards. Keys are the lowercase enum
         * names, so a caller must lowercase its input first: "Zip" finds nothing but "zip" finds
         * ZIP.
         */
        private final ImmutableMap<String, ArchiveType> formats;

        @Inject
        AllowedFormats() {
            ImmutableMap.Builder<String, ArchiveType> map = ImmutableMap.builder();
            for (ArchiveType f : ArchiveType.values()) {
                map.put(f.name().toLowerCase(), f);
            }
            formats = map.build();
        }

        ImmutableMap<String, ArchiveType> getFormats() {
            return formats;
        }
    }

    ArchiveType(final String extension, final String contentType, final ArchiveFormat format) {
        this.extension = extension;
        this.contentType = contentType;
        this.format = format;
    }

    String getExtension() {
        return extension;
    }

    String getContentType() {
        return contentType;
    }

    ArchiveFormat getFormat() {
        return format;
    }
}
