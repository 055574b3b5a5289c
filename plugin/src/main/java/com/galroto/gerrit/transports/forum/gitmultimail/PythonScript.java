/*
 * A base for scripts whose get() returns the full text, with parameters filled in.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

/**
 * A Python script, complete with its parameters, ready to be fed to the interpreter.
 */
public abstract class PythonScript {
  abstract String get();
}
