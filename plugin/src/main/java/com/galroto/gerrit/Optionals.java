/*
 * Static helpers that drop absent and null Optionals and unwrap the rest.
 */
package com.galroto.gerrit;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for collections and streams of Guava Optionals: absent values are dropped.
 */
public final class Optionals {

    public static <T> Iterable<T> getValues(Iterable<? extends Optional<? extends T>> values) {
        // Guava's presentInstances returns a lazy view in iteration order, so later changes to the
        // source show through.
        return Optional.presentInstances(values);
    }

    public static <K, V> Map<K, V> getValues(Map<K, Optional<V>> values) {
        // A linked map keeps the source map's key order. Entries whose Optional is null or absent
        // are left out.
        Map<K, V> result = Maps.newLinkedHashMap();
        for (Map.Entry<K, Optional<V>> e : values.entrySet()) {
            if (e.getValue() != null && e.getValue().isPresent()) {
                result.put(e.getKey(), e.getValue().get());
            }
        }
        return result;
    }

    public static <T> Predicate<Optional<T>> isPresent() {
        return o -> o != null && o.isPresent();
    }

    public static <T> Function<Optional<T>, T> getValue() {
        // Optional.get throws on an absent value, so filter with isPresent before applying this
        // function.
        return Optional::get;
    }

    private Optionals() {
    }
}
