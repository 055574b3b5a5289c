/*
 * Collects the present payloads of Responses into a list in input order, dropping failed or empty
 * ones.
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

  private Responses() { /* do nothing */ }
}
