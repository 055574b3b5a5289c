/*
 * JAXB binding for the GerritVerify element. Unmarshalling fills the inherited access-right fields
 * plus the two int bounds of the vote range. appendFields adds both bounds to the toString text
 * after the base class's fields. accept sends the object to the visitor's GerritVerify overload.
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
 * The GerritVerify element of an access rights group: a vote range (lowerRange..upperRange) on the label, besides refPattern and exclusive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GerritVerify")
public class GerritVerify extends BasicAccessRight {

    /**
     * A primitive int, so an attribute the parser does not set leaves it at 0, not null. For
     * example, an element holding only upperRange="2" reads as the range 0..2.
     */
    @XmlAttribute(name = "lowerRange", required = true)
    protected int lowerRange;
    @XmlAttribute(name = "upperRange", required = true)
    protected int upperRange;

    public int getLowerRange() {
        return lowerRange;
    }

    public void setLowerRange(int value) {
        this.lowerRange = value;
    }

    public int getUpperRange() {
        return upperRange;
    }

    public void setUpperRange(int value) {
        this.upperRange = value;
    }

    @Override
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        super.appendFields(locator, buffer, strategy);
        // Both bounds are passed with valueSet true because an int always holds a value. A missing
        // attribute shows as 0 rather than being left out.
        strategy.appendField(locator, this, "lowerRange", buffer, lowerRange, true);
        strategy.appendField(locator, this, "upperRange", buffer, upperRange, true);
        return buffer;
    }

    /**
     * Overridden so that the visitor's GerritVerify overload is chosen.
     */
    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
        return aVisitor.visit(this);
    }
}
