/*
 * Three project access levels whose ordinals run PUBLIC 0, GATED 1, PRIVATE 2.
 */
package com.galroto.gerrit.objects;

/**
 * Access level of a TeamForge project. The order follows TeamForge's numeric codes (0, 1, 2).
 */
public enum AccessLevel {
    PUBLIC,
    GATED,
    PRIVATE
}
