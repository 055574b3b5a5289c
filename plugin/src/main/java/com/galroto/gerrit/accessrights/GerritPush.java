/*
 * JAXB binding for the GerritPush element, which adds a required string attribute and an optional
 * forcePush attribute to the inherited fields. Both attributes are appended after the inherited
 * ones in toString output, and visitors are sent to the GerritPush overload. With field access,
 * JAXB sets both fields directly.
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
 * The GerritPush element of an access rights group: a PermissionRule.Action name in value, forcePush as "true"/"false", besides refPattern and exclusive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GerritPush")
public class GerritPush extends BasicAccessRight {

    /**
     * Without schema validation, a missing attribute leaves null here.
     */
    @XmlAttribute(name = "value", required = true)
    protected String value;
    /**
     * forcePush is optional and kept as text, so an absent attribute leaves null and nothing in
     * this class parses "true" or "false".
     */
    @XmlAttribute(name = "forcePush")
    protected String forcePush;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getForcePush() {
        return forcePush;
    }

    public void setForcePush(String value) {
        this.forcePush = value;
    }

    @Override
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        super.appendFields(locator, buffer, strategy);
        // Each of the two attributes counts as set only when it is non-null.
        strategy.appendField(locator, this, "value", buffer, value, value != null);
        strategy.appendField(locator, this, "forcePush", buffer, forcePush, forcePush != null);
        return buffer;
    }

    /**
     * Overridden so that the visitor's GerritPush overload is chosen.
     */
    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
        // The visitor's declared result and exception types reach the caller as they are.
        return aVisitor.visit(this);
    }
}
