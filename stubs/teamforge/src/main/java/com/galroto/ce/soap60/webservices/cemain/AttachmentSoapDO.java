package com.galroto.ce.soap60.webservices.cemain;

/** Stands in for the TeamForge SOAP SDK type AttachmentSoapDO: only the members the plugins use. */
public class AttachmentSoapDO {
}
