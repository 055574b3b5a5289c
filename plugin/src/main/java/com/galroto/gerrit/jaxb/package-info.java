/**
 * Puts every JAXB-bound type in this package into one XML namespace, with qualified elements.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.collab.net/gerritworkflow",
    elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.galroto.gerrit.jaxb;
