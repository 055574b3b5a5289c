/*
 * A base for parameter sets; params() maps each template placeholder to its value.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.common.collect.ImmutableMap;

/**
 * The values a script template is filled with, keyed by their placeholders.
 */
public abstract class PythonScriptParams {
  abstract ImmutableMap<String, String> params();
}
