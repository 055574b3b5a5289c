/*
 * Supplies a zero-length request body for Gerrit REST calls that take raw input.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.gerrit.extensions.restapi.RawInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class EmptyRawInput implements RawInput {
    private static final byte[] EMPTY_ARRAY = new byte[0];

    @Override
    public String getContentType() {
        return StandardCharsets.UTF_8.name();
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Builds a new stream on each call, so every reader starts at position zero of the shared,
        // never-written empty array.
        return new ByteArrayInputStream(EMPTY_ARRAY);
    }
}
