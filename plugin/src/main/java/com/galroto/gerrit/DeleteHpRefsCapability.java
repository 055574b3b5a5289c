/*
 * Declares a plugin capability; Gerrit shows the text from getDescription where the capability is
 * granted, and the class holds no other logic.
 */
package com.galroto.gerrit;

import com.google.gerrit.extensions.config.CapabilityDefinition;

/**
 * Capability "&lt;plugin&gt;-deleteHistoryProtectionRefs": lets a project owner delete the backup refs
 * under refs/rewrite/ and refs/delete/ (checked by HpRefsDeletionValidator).
 */
public class DeleteHpRefsCapability extends CapabilityDefinition {

    @Override
    public String getDescription() {
        return "Delete History Protection Refs";
    }
}
