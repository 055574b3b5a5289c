package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type ForumSoapList: only the members the plugins use. */
public class ForumSoapList {
}
