/*
 * A setter and getter pair that lets one JAXB type carry the qualified element name it came from.
 */
package com.galroto.gerrit.accessrights;

import javax.xml.namespace.QName;

/**
 * A JAXB object that remembers the element name it was read from (ScmAdmin, ScmNone, ...).
 */
public interface Named {

    void setJAXBElementName(QName name);

    QName getJAXBElementName();
}
