/*
 * Hands out one shared single-permit semaphore per project name; callers acquire and release it
 * themselves around their work.
 */
package com.galroto.gerrit.workers;

import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * One single-permit semaphore per project name, so that writes to one project's configuration run
 * one at a time.
 */
@Singleton
public class SemaphoreProvider {
    private final ConcurrentMap<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    public Semaphore get(String projectName) {
        // computeIfAbsent makes concurrent first calls for a name get the same semaphore, and
        // entries are never removed.
        return semaphores.computeIfAbsent(projectName, name -> new Semaphore(1));
    }
}
