package com.galroto.ce.soap60.webservices.discussion;

/** Stands in for the TeamForge SOAP SDK type PostSoapDO: only the members the plugins use. */
public class PostSoapDO {
}
