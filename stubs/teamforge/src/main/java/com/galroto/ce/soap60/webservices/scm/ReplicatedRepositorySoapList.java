package com.galroto.ce.soap60.webservices.scm;

/** Stands in for the TeamForge SOAP SDK type ReplicatedRepositorySoapList: only the members the plugins use. */
public class ReplicatedRepositorySoapList {
}
