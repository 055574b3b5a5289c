/*
 * Collects the payloads of responses that have one into a list in input order and skips missing
 * responses; the class holds only this static helper.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.collect.Streams;

import java.util.stream.Collectors;

public final class Responses {

    public static <T> Iterable<T> getPayloads(Iterable<Response<T>> input) {
        return Streams.stream(input)
                .filter(r -> r.payload().isPresent())
                .map(r -> r.payload().get())
                .collect(Collectors.toList());
    }

    private Responses() {}
}
