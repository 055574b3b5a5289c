/*
 * Maps the GerritEditTopicName element onto a bean with a single string attribute over the
 * inherited fields. It adds that attribute to the inherited toString output and routes visitors to
 * their GerritEditTopicName overload. JAXB accesses the field itself, not getValue or setValue.
 */
package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * The GerritEditTopicName element of an access rights group: a PermissionRule.Action name in value, besides refPattern and exclusive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GerritEditTopicName")
public class GerritEditTopicName extends BasicAccessRight {

    /**
     * Without schema validation, a document lacking the attribute leaves this null.
     */
    @XmlAttribute(name = "value", required = true)
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        super.appendFields(locator, buffer, strategy);
        // The strategy is told value is present only when it is non-null.
        strategy.appendField(locator, this, "value", buffer, value, value != null);
        return buffer;
    }

    /**
     * Overridden so that the visitor's GerritEditTopicName overload is chosen.
     */
    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
        // R and E come from the visitor, so its result and exceptions reach the caller as they
        // are.
        return aVisitor.visit(this);
    }
}
