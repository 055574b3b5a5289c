/*
 * Wraps a string as a raw request body for Gerrit REST calls, encoding it once in the constructor
 * and serving the bytes as an octet stream of known length.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.common.base.Strings;
import com.google.gerrit.extensions.restapi.RawInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class EncodedRawInput implements RawInput {
    private byte[] bytes;

    public EncodedRawInput(String content) throws UnsupportedEncodingException {
        this(content, null);
    }

    public EncodedRawInput(String content, String encoding) throws UnsupportedEncodingException {
        this.bytes = getBytes(content, encoding);
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public long getContentLength() {
        return bytes.length;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Builds a new stream on each call, so repeated reads each start from the first byte.
        return new ByteArrayInputStream(bytes);
    }

    private byte[] getBytes(String content, String encoding) throws UnsupportedEncodingException {
        // A null or empty encoding falls back to UTF-8; any other name is used as a charset, and
        // an unknown one raises UnsupportedEncodingException from the constructor. A null content
        // throws NullPointerException.
        return Strings.isNullOrEmpty(encoding) ? content.getBytes(StandardCharsets.UTF_8) : content.getBytes(encoding);
    }
}
