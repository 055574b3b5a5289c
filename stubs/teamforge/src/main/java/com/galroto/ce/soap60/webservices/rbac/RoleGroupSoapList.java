package com.galroto.ce.soap60.webservices.rbac;

/** Stands in for the TeamForge SOAP SDK type RoleGroupSoapList: only the members the plugins use. */
public class RoleGroupSoapList {
}
