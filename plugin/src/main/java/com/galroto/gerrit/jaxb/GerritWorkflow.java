package com.galroto.gerrit.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString2;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "submitRule"
})
@XmlRootElement(name = "GerritWorkflow")
public class GerritWorkflow
    implements Visitable, ToString2
{

    // JAXB binds this class through its fields (XmlAccessType.FIELD), so marshalling and
    // unmarshalling read and write these fields directly and never call the getters or setters
    // below. Logic added to an accessor does not run when XML is read or written. The propOrder
    // list above must name every element field by its Java field name. An element field that is
    // missing or misspelled there makes JAXBContext creation fail. This is the only class here
    // with XmlRootElement, so it alone can be the document root. Each SubmitRule in the list
    // becomes one SubmitRule child element, written in list order.
    @XmlElement(name = "SubmitRule")
    protected List<SubmitRule> submitRule;
    // required = true only shapes the generated schema. Without schema validation, a document
    // lacking this attribute is still accepted and leaves name null.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // anySimpleType affects only the schema. At runtime the value is the attribute text as a
    // String, or null when the attribute is absent.
    @XmlAttribute(name = "description")
    @XmlSchemaType(name = "anySimpleType")
    protected String description;
    // This is a primitive field, so an absent attribute cannot be told apart from an explicit
    // false. Both stay false after unmarshalling unless the unmarshaller validates against a
    // schema. The same holds for enableVerification.
    @XmlAttribute(name = "enableCodeReview", required = true)
    protected boolean enableCodeReview;
    @XmlAttribute(name = "enableVerification", required = true)
    protected boolean enableVerification;
    // As a primitive long, an absent version reads as 0, and nothing here can tell that from an
    // explicit 0.
    @XmlAttribute(name = "version", required = true)
    protected long version;

    /**
     * Gets the value of the submitRule property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the submitRule property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSubmitRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SubmitRule }
     * 
     * 
     */
    public List<SubmitRule> getSubmitRule() {
        // The list is created on first access, so this getter never returns null. Code in this
        // class that reads the field directly must still handle null, as appendFields does. When
        // marshalling, a null list and an empty list both produce no SubmitRule elements.
        if (submitRule == null) {
            submitRule = new ArrayList<SubmitRule>();
        }
        return this.submitRule;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the enableCodeReview property.
     * 
     */
    public boolean isEnableCodeReview() {
        return enableCodeReview;
    }

    /**
     * Sets the value of the enableCodeReview property.
     * 
     */
    public void setEnableCodeReview(boolean value) {
        this.enableCodeReview = value;
    }

    /**
     * Gets the value of the enableVerification property.
     * 
     */
    public boolean isEnableVerification() {
        return enableVerification;
    }

    /**
     * Sets the value of the enableVerification property.
     * 
     */
    public void setEnableVerification(boolean value) {
        this.enableVerification = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(long value) {
        this.version = value;
    }

    // The shared JAXBToStringStrategy.INSTANCE formats the output. The null locator marks this
    // object as the root of the printed path. Nested filters are passed to the strategy as field
    // values, so their content is rendered by the strategy and not by this method.
    public String toString() {
        final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
        final StringBuilder buffer = new StringBuilder();
        append(null, buffer, strategy);
        return buffer.toString();
    }

    // The order matters: appendStart, then the fields, then appendEnd, so the field text sits
    // between the opening and closing markers. The method returns the caller's own buffer, which
    // lets a parent's strategy embed this object's text in place.
    public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        strategy.appendStart(locator, this, buffer);
        appendFields(locator, buffer, strategy);
        strategy.appendEnd(locator, this, buffer);
        return buffer;
    }

    // Fields are printed in declaration order, with attributes and elements mixed; this is not the
    // layout of the XML. The last argument of each appendField call tells the strategy whether the
    // field holds a value.
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        {
            List<SubmitRule> theSubmitRule;
            // The test reads the field rather than calling getSubmitRule(), so printing never
            // creates a list as a side effect. The getter is called only when the list is already
            // non-null and non-empty. A null list and an empty list are both passed as null with
            // the flag false, so the two print alike.
            theSubmitRule = (((this.submitRule!= null)&&(!this.submitRule.isEmpty()))?this.getSubmitRule():null);
            strategy.appendField(locator, this, "submitRule", buffer, theSubmitRule, ((this.submitRule!= null)&&(!this.submitRule.isEmpty())));
        }
        {
            String theName;
            theName = this.getName();
            strategy.appendField(locator, this, "name", buffer, theName, (this.name!= null));
        }
        {
            String theDescription;
            theDescription = this.getDescription();
            strategy.appendField(locator, this, "description", buffer, theDescription, (this.description!= null));
        }
        {
            boolean theEnableCodeReview;
            theEnableCodeReview = this.isEnableCodeReview();
            // The flag is always true because a primitive always has a value. An absent attribute
            // therefore still prints, as false.
            strategy.appendField(locator, this, "enableCodeReview", buffer, theEnableCodeReview, true);
        }
        {
            boolean theEnableVerification;
            theEnableVerification = this.isEnableVerification();
            strategy.appendField(locator, this, "enableVerification", buffer, theEnableVerification, true);
        }
        {
            long theVersion;
            theVersion = this.getVersion();
            // This is always flagged as set, so an absent version prints as 0.
            strategy.appendField(locator, this, "version", buffer, theVersion, true);
        }
        return buffer;
    }

    // This is double dispatch. The visit overload is chosen at compile time from the static type
    // GerritWorkflow. For that reason each nested class declares its own accept to reach its own
    // overload. R is whatever the visitor returns. An exception of type E thrown by the visitor
    // propagates unchanged, and when E is an unchecked type, callers need no catch.
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
        return aVisitor.visit(this);
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "changeDetailFilter",
        "commitDetailFilter",
        "commitStatsFilter",
        "userFilter",
        "votingCondition"
    })
    public static class SubmitRule
        implements Visitable, ToString2
    {

        // This is an anonymous static nested type (XmlType name "") with no root element. It is
        // read and written only as a SubmitRule child of GerritWorkflow. propOrder fixes the
        // element sequence: ChangeDetailFilter, CommitDetailFilter, CommitStatsFilter, UserFilter,
        // then the VotingCondition elements. Each of the four filters is a single optional child,
        // and null means the element was absent. The implicit no-argument constructor is required
        // for unmarshalling.
        @XmlElement(name = "ChangeDetailFilter")
        protected ChangeDetailFilter changeDetailFilter;
        @XmlElement(name = "CommitDetailFilter")
        protected CommitDetailFilter commitDetailFilter;
        @XmlElement(name = "CommitStatsFilter")
        protected CommitStatsFilter commitStatsFilter;
        @XmlElement(name = "UserFilter")
        protected UserFilter userFilter;
        // VotingCondition repeats, and list order is kept on both reading and writing.
        @XmlElement(name = "VotingCondition")
        protected List<VotingCondition> votingCondition;
        // Like the workflow name, displayName is required only by the schema. Without validation
        // it can still be null after unmarshalling.
        @XmlAttribute(name = "displayName", required = true)
        protected String displayName;
        // Both action attributes are optional strings, null when absent. Nothing here checks their
        // content.
        @XmlAttribute(name = "actionIfSatisfied")
        protected String actionIfSatisfied;
        @XmlAttribute(name = "actionIfNotSatisfied")
        protected String actionIfNotSatisfied;

        /**
         * Gets the value of the changeDetailFilter property.
         * 
         * @return
         *     possible object is
         *     {@link ChangeDetailFilter }
         *     
         */
        public ChangeDetailFilter getChangeDetailFilter() {
            return changeDetailFilter;
        }

        /**
         * Sets the value of the changeDetailFilter property.
         * 
         * @param value
         *     allowed object is
         *     {@link ChangeDetailFilter }
         *     
         */
        public void setChangeDetailFilter(ChangeDetailFilter value) {
            this.changeDetailFilter = value;
        }

        /**
         * Gets the value of the commitDetailFilter property.
         * 
         * @return
         *     possible object is
         *     {@link CommitDetailFilter }
         *     
         */
        public CommitDetailFilter getCommitDetailFilter() {
            return commitDetailFilter;
        }

        /**
         * Sets the value of the commitDetailFilter property.
         * 
         * @param value
         *     allowed object is
         *     {@link CommitDetailFilter }
         *     
         */
        public void setCommitDetailFilter(CommitDetailFilter value) {
            this.commitDetailFilter = value;
        }

        /**
         * Gets the value of the commitStatsFilter property.
         * 
         * @return
         *     possible object is
         *     {@link CommitStatsFilter }
         *     
         */
        public CommitStatsFilter getCommitStatsFilter() {
            return commitStatsFilter;
        }

        /**
         * Sets the value of the commitStatsFilter property.
         * 
         * @param value
         *     allowed object is
         *     {@link CommitStatsFilter }
         *     
         */
        public void setCommitStatsFilter(CommitStatsFilter value) {
            this.commitStatsFilter = value;
        }

        /**
         * Gets the value of the userFilter property.
         * 
         * @return
         *     possible object is
         *     {@link UserFilter }
         *     
         */
        public UserFilter getUserFilter() {
            return userFilter;
        }

        /**
         * Sets the value of the userFilter property.
         * 
         * @param value
         *     allowed object is
         *     {@link UserFilter }
         *     
         */
        public void setUserFilter(UserFilter value) {
            this.userFilter = value;
        }

        /**
         * Gets the value of the votingCondition property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the votingCondition property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getVotingCondition().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link VotingCondition }
         * 
         * 
         */
        public List<VotingCondition> getVotingCondition() {
            // The list is created lazily, so this getter never returns null. Until this first call
            // the field itself may be null.
            if (votingCondition == null) {
                votingCondition = new ArrayList<VotingCondition>();
            }
            return this.votingCondition;
        }

        /**
         * Gets the value of the displayName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Sets the value of the displayName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDisplayName(String value) {
            this.displayName = value;
        }

        /**
         * Gets the value of the actionIfSatisfied property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getActionIfSatisfied() {
            return actionIfSatisfied;
        }

        /**
         * Sets the value of the actionIfSatisfied property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setActionIfSatisfied(String value) {
            this.actionIfSatisfied = value;
        }

        /**
         * Gets the value of the actionIfNotSatisfied property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getActionIfNotSatisfied() {
            return actionIfNotSatisfied;
        }

        /**
         * Sets the value of the actionIfNotSatisfied property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setActionIfNotSatisfied(String value) {
            this.actionIfNotSatisfied = value;
        }

        // The output follows the same strategy and root-locator convention as
        // GerritWorkflow.toString.
        public String toString() {
            final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
            final StringBuilder buffer = new StringBuilder();
            append(null, buffer, strategy);
            return buffer.toString();
        }

        // The sequence appendStart, fields, appendEnd must be kept so the field text is enclosed.
        // The caller's buffer is returned.
        public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
            strategy.appendStart(locator, this, buffer);
            appendFields(locator, buffer, strategy);
            strategy.appendEnd(locator, this, buffer);
            return buffer;
        }

        // Filter objects are handed to the strategy whole, with a flag that is false when the
        // filter is null. Each filter also implements ToString2.
        public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
            {
                ChangeDetailFilter theChangeDetailFilter;
                theChangeDetailFilter = this.getChangeDetailFilter();
                strategy.appendField(locator, this, "changeDetailFilter", buffer, theChangeDetailFilter, (this.changeDetailFilter!= null));
            }
            {
                CommitDetailFilter theCommitDetailFilter;
                theCommitDetailFilter = this.getCommitDetailFilter();
                strategy.appendField(locator, this, "commitDetailFilter", buffer, theCommitDetailFilter, (this.commitDetailFilter!= null));
            }
            {
                CommitStatsFilter theCommitStatsFilter;
                theCommitStatsFilter = this.getCommitStatsFilter();
                strategy.appendField(locator, this, "commitStatsFilter", buffer, theCommitStatsFilter, (this.commitStatsFilter!= null));
            }
            {
                UserFilter theUserFilter;
                theUserFilter = this.getUserFilter();
                strategy.appendField(locator, this, "userFilter", buffer, theUserFilter, (this.userFilter!= null));
            }
            {
                List<VotingCondition> theVotingCondition;
                // The field is checked before the getter is called, so printing does not allocate
                // a list. Null and empty print the same.
                theVotingCondition = (((this.votingCondition!= null)&&(!this.votingCondition.isEmpty()))?this.getVotingCondition():null);
                strategy.appendField(locator, this, "votingCondition", buffer, theVotingCondition, ((this.votingCondition!= null)&&(!this.votingCondition.isEmpty())));
            }
            {
                String theDisplayName;
                theDisplayName = this.getDisplayName();
                strategy.appendField(locator, this, "displayName", buffer, theDisplayName, (this.displayName!= null));
            }
            {
                String theActionIfSatisfied;
                theActionIfSatisfied = this.getActionIfSatisfied();
                strategy.appendField(locator, this, "actionIfSatisfied", buffer, theActionIfSatisfied, (this.actionIfSatisfied!= null));
            }
            {
                String theActionIfNotSatisfied;
                theActionIfNotSatisfied = this.getActionIfNotSatisfied();
                strategy.appendField(locator, this, "actionIfNotSatisfied", buffer, theActionIfNotSatisfied, (this.actionIfNotSatisfied!= null));
            }
            return buffer;
        }

        // This reaches the visit overload for SubmitRule. Visiting the nested filters is left to
        // the visitor.
        public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
            return aVisitor.visit(this);
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "changeOwner",
            "changeOwnerGroup"
        })
        public static class ChangeDetailFilter
            implements Visitable, ToString2
        {

            // This filter holds two repeated string elements, ChangeOwner then ChangeOwnerGroup in
            // propOrder order, with one element written per list entry. It also has two optional
            // pattern attributes. The pattern strings are stored exactly as given. Nothing in this
            // class compiles or checks them.
            @XmlElement(name = "ChangeOwner")
            protected List<String> changeOwner;
            @XmlElement(name = "ChangeOwnerGroup")
            protected List<String> changeOwnerGroup;
            @XmlAttribute(name = "branchPattern")
            protected String branchPattern;
            @XmlAttribute(name = "changeTopicPattern")
            protected String changeTopicPattern;

            /**
             * Gets the value of the changeOwner property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the changeOwner property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getChangeOwner().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getChangeOwner() {
                // The list is created on first read, so callers can add entries without a null
                // check.
                if (changeOwner == null) {
                    changeOwner = new ArrayList<String>();
                }
                return this.changeOwner;
            }

            /**
             * Gets the value of the changeOwnerGroup property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the changeOwnerGroup property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getChangeOwnerGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getChangeOwnerGroup() {
                // This is created on first read in the same way as changeOwner.
                if (changeOwnerGroup == null) {
                    changeOwnerGroup = new ArrayList<String>();
                }
                return this.changeOwnerGroup;
            }

            /**
             * Gets the value of the branchPattern property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getBranchPattern() {
                return branchPattern;
            }

            /**
             * Sets the value of the branchPattern property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setBranchPattern(String value) {
                this.branchPattern = value;
            }

            /**
             * Gets the value of the changeTopicPattern property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getChangeTopicPattern() {
                return changeTopicPattern;
            }

            /**
             * Sets the value of the changeTopicPattern property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setChangeTopicPattern(String value) {
                this.changeTopicPattern = value;
            }

            public String toString() {
                final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            // Both lists are tested through their fields, not their getters, so printing leaves a
            // null list null. An empty list prints the same as an absent one.
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                {
                    List<String> theChangeOwner;
                    theChangeOwner = (((this.changeOwner!= null)&&(!this.changeOwner.isEmpty()))?this.getChangeOwner():null);
                    strategy.appendField(locator, this, "changeOwner", buffer, theChangeOwner, ((this.changeOwner!= null)&&(!this.changeOwner.isEmpty())));
                }
                {
                    List<String> theChangeOwnerGroup;
                    theChangeOwnerGroup = (((this.changeOwnerGroup!= null)&&(!this.changeOwnerGroup.isEmpty()))?this.getChangeOwnerGroup():null);
                    strategy.appendField(locator, this, "changeOwnerGroup", buffer, theChangeOwnerGroup, ((this.changeOwnerGroup!= null)&&(!this.changeOwnerGroup.isEmpty())));
                }
                {
                    String theBranchPattern;
                    theBranchPattern = this.getBranchPattern();
                    strategy.appendField(locator, this, "branchPattern", buffer, theBranchPattern, (this.branchPattern!= null));
                }
                {
                    String theChangeTopicPattern;
                    theChangeTopicPattern = this.getChangeTopicPattern();
                    strategy.appendField(locator, this, "changeTopicPattern", buffer, theChangeTopicPattern, (this.changeTopicPattern!= null));
                }
                return buffer;
            }

            // This dispatches to the visit overload for ChangeDetailFilter.
            public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                return aVisitor.visit(this);
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "committer",
            "committerGroup",
            "author",
            "authorGroup"
        })
        public static class CommitDetailFilter
            implements Visitable, ToString2
        {

            // This filter holds four repeated string elements, written in propOrder order:
            // Committer, CommitterGroup, Author, AuthorGroup. Each list entry becomes one element.
            // A null or empty list writes nothing. The two pattern attributes are optional and
            // kept verbatim.
            @XmlElement(name = "Committer")
            protected List<String> committer;
            @XmlElement(name = "CommitterGroup")
            protected List<String> committerGroup;
            @XmlElement(name = "Author")
            protected List<String> author;
            @XmlElement(name = "AuthorGroup")
            protected List<String> authorGroup;
            @XmlAttribute(name = "commitMessagePattern")
            protected String commitMessagePattern;
            @XmlAttribute(name = "commitDeltaFilePattern")
            protected String commitDeltaFilePattern;

            /**
             * Gets the value of the committer property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the committer property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getCommitter().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCommitter() {
                // The list is created on first read. committerGroup, author and authorGroup follow
                // the same rule.
                if (committer == null) {
                    committer = new ArrayList<String>();
                }
                return this.committer;
            }

            /**
             * Gets the value of the committerGroup property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the committerGroup property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getCommitterGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCommitterGroup() {
                if (committerGroup == null) {
                    committerGroup = new ArrayList<String>();
                }
                return this.committerGroup;
            }

            /**
             * Gets the value of the author property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the author property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getAuthor().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getAuthor() {
                if (author == null) {
                    author = new ArrayList<String>();
                }
                return this.author;
            }

            /**
             * Gets the value of the authorGroup property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the authorGroup property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getAuthorGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getAuthorGroup() {
                if (authorGroup == null) {
                    authorGroup = new ArrayList<String>();
                }
                return this.authorGroup;
            }

            /**
             * Gets the value of the commitMessagePattern property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getCommitMessagePattern() {
                return commitMessagePattern;
            }

            /**
             * Sets the value of the commitMessagePattern property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setCommitMessagePattern(String value) {
                this.commitMessagePattern = value;
            }

            /**
             * Gets the value of the commitDeltaFilePattern property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getCommitDeltaFilePattern() {
                return commitDeltaFilePattern;
            }

            /**
             * Sets the value of the commitDeltaFilePattern property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setCommitDeltaFilePattern(String value) {
                this.commitDeltaFilePattern = value;
            }

            public String toString() {
                final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            // Each list is tested through its field before the getter is called, so printing never
            // creates one of the four lists.
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                {
                    List<String> theCommitter;
                    theCommitter = (((this.committer!= null)&&(!this.committer.isEmpty()))?this.getCommitter():null);
                    strategy.appendField(locator, this, "committer", buffer, theCommitter, ((this.committer!= null)&&(!this.committer.isEmpty())));
                }
                {
                    List<String> theCommitterGroup;
                    theCommitterGroup = (((this.committerGroup!= null)&&(!this.committerGroup.isEmpty()))?this.getCommitterGroup():null);
                    strategy.appendField(locator, this, "committerGroup", buffer, theCommitterGroup, ((this.committerGroup!= null)&&(!this.committerGroup.isEmpty())));
                }
                {
                    List<String> theAuthor;
                    theAuthor = (((this.author!= null)&&(!this.author.isEmpty()))?this.getAuthor():null);
                    strategy.appendField(locator, this, "author", buffer, theAuthor, ((this.author!= null)&&(!this.author.isEmpty())));
                }
                {
                    List<String> theAuthorGroup;
                    theAuthorGroup = (((this.authorGroup!= null)&&(!this.authorGroup.isEmpty()))?this.getAuthorGroup():null);
                    strategy.appendField(locator, this, "authorGroup", buffer, theAuthorGroup, ((this.authorGroup!= null)&&(!this.authorGroup.isEmpty())));
                }
                {
                    String theCommitMessagePattern;
                    theCommitMessagePattern = this.getCommitMessagePattern();
                    strategy.appendField(locator, this, "commitMessagePattern", buffer, theCommitMessagePattern, (this.commitMessagePattern!= null));
                }
                {
                    String theCommitDeltaFilePattern;
                    theCommitDeltaFilePattern = this.getCommitDeltaFilePattern();
                    strategy.appendField(locator, this, "commitDeltaFilePattern", buffer, theCommitDeltaFilePattern, (this.commitDeltaFilePattern!= null));
                }
                return buffer;
            }

            // This dispatches to the visit overload for CommitDetailFilter.
            public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                return aVisitor.visit(this);
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class CommitStatsFilter
            implements Visitable, ToString2
        {

            /**
             * This type has only attributes, so its XmlType needs no propOrder. Each unsignedInt
             * attribute maps to Long rather than Integer because the unsigned range 0 to
             * 4294967295 goes beyond int's maximum of 2147483647. For example, 3000000000 fits in
             * a Long but would overflow an int. A null field means the attribute was absent. The
             * setters do not check that range, and nothing here checks that a min value is not
             * greater than its matching max.
             */
            @XmlAttribute(name = "minLinesInserted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minLinesInserted;
            @XmlAttribute(name = "maxLinesInserted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxLinesInserted;
            @XmlAttribute(name = "minLinesDeleted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minLinesDeleted;
            @XmlAttribute(name = "maxLinesDeleted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxLinesDeleted;
            @XmlAttribute(name = "minFilesModified")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minFilesModified;
            @XmlAttribute(name = "maxFilesModified")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxFilesModified;

            /**
             * Gets the value of the minLinesInserted property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMinLinesInserted() {
                // This returns null when the attribute was absent. Unboxing the result to a long
                // without a null check throws NullPointerException. The same holds for every Long
                // getter in this class.
                return minLinesInserted;
            }

            /**
             * Sets the value of the minLinesInserted property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMinLinesInserted(Long value) {
                // The value is stored as given, with no check against the unsignedInt range of 0
                // to 4294967295.
                this.minLinesInserted = value;
            }

            /**
             * Gets the value of the maxLinesInserted property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMaxLinesInserted() {
                return maxLinesInserted;
            }

            /**
             * Sets the value of the maxLinesInserted property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMaxLinesInserted(Long value) {
                this.maxLinesInserted = value;
            }

            /**
             * Gets the value of the minLinesDeleted property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMinLinesDeleted() {
                return minLinesDeleted;
            }

            /**
             * Sets the value of the minLinesDeleted property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMinLinesDeleted(Long value) {
                this.minLinesDeleted = value;
            }

            /**
             * Gets the value of the maxLinesDeleted property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMaxLinesDeleted() {
                return maxLinesDeleted;
            }

            /**
             * Sets the value of the maxLinesDeleted property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMaxLinesDeleted(Long value) {
                this.maxLinesDeleted = value;
            }

            /**
             * Gets the value of the minFilesModified property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMinFilesModified() {
                return minFilesModified;
            }

            /**
             * Sets the value of the minFilesModified property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMinFilesModified(Long value) {
                this.minFilesModified = value;
            }

            /**
             * Gets the value of the maxFilesModified property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getMaxFilesModified() {
                return maxFilesModified;
            }

            /**
             * Sets the value of the maxFilesModified property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setMaxFilesModified(Long value) {
                this.maxFilesModified = value;
            }

            /**
             * The output uses the shared strategy with a null root locator, the same as the other
             * toString methods.
             */
            public String toString() {
                final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            /**
             * The order appendStart, fields, appendEnd is kept, and the caller's buffer is
             * returned.
             */
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            /**
             * Each bound is flagged as set only when its field is non-null, so absent limits are
             * not treated as 0.
             */
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                {
                    Long theMinLinesInserted;
                    theMinLinesInserted = this.getMinLinesInserted();
                    strategy.appendField(locator, this, "minLinesInserted", buffer, theMinLinesInserted, (this.minLinesInserted!= null));
                }
                {
                    Long theMaxLinesInserted;
                    theMaxLinesInserted = this.getMaxLinesInserted();
                    strategy.appendField(locator, this, "maxLinesInserted", buffer, theMaxLinesInserted, (this.maxLinesInserted!= null));
                }
                {
                    Long theMinLinesDeleted;
                    theMinLinesDeleted = this.getMinLinesDeleted();
                    strategy.appendField(locator, this, "minLinesDeleted", buffer, theMinLinesDeleted, (this.minLinesDeleted!= null));
                }
                {
                    Long theMaxLinesDeleted;
                    theMaxLinesDeleted = this.getMaxLinesDeleted();
                    strategy.appendField(locator, this, "maxLinesDeleted", buffer, theMaxLinesDeleted, (this.maxLinesDeleted!= null));
                }
                {
                    Long theMinFilesModified;
                    theMinFilesModified = this.getMinFilesModified();
                    strategy.appendField(locator, this, "minFilesModified", buffer, theMinFilesModified, (this.minFilesModified!= null));
                }
                {
                    Long theMaxFilesModified;
                    theMaxFilesModified = this.getMaxFilesModified();
                    strategy.appendField(locator, this, "maxFilesModified", buffer, theMaxFilesModified, (this.maxFilesModified!= null));
                }
                return buffer;
            }

            /**
             * This dispatches to the visit overload for CommitStatsFilter.
             */
            public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                return aVisitor.visit(this);
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "currentUser",
            "currentUserGroup"
        })
        public static class UserFilter
            implements Visitable, ToString2
        {

            // Each Boolean attribute here is boxed and has three states: null when the attribute
            // was absent, TRUE, or FALSE. Each list holds repeated string elements, CurrentUser
            // before CurrentUserGroup as propOrder sets, with one element written per entry.
            @XmlElement(name = "CurrentUser")
            protected List<String> currentUser;
            @XmlElement(name = "CurrentUserGroup")
            protected List<String> currentUserGroup;
            @XmlAttribute(name = "ignoreAuthor")
            protected Boolean ignoreAuthor;
            @XmlAttribute(name = "ignoreNonAuthor")
            protected Boolean ignoreNonAuthor;
            @XmlAttribute(name = "ignoreCommitter")
            protected Boolean ignoreCommitter;
            @XmlAttribute(name = "ignoreNonCommitter")
            protected Boolean ignoreNonCommitter;
            @XmlAttribute(name = "ignoreOwner")
            protected Boolean ignoreOwner;
            @XmlAttribute(name = "ignoreNonOwner")
            protected Boolean ignoreNonOwner;

            /**
             * Gets the value of the currentUser property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the currentUser property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getCurrentUser().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCurrentUser() {
                // The list is created on first read, so the getter never returns null.
                // currentUserGroup follows the same rule.
                if (currentUser == null) {
                    currentUser = new ArrayList<String>();
                }
                return this.currentUser;
            }

            /**
             * Gets the value of the currentUserGroup property.
             * 
             * <p>This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the currentUserGroup property.
             * 
             * <p>For example, to add a new item, do as follows:
             * <pre>
             *    getCurrentUserGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCurrentUserGroup() {
                if (currentUserGroup == null) {
                    currentUserGroup = new ArrayList<String>();
                }
                return this.currentUserGroup;
            }

            /**
             * Gets the value of the ignoreAuthor property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreAuthor() {
                // This getter returns a Boolean object, not a primitive, and gives null when the
                // attribute was absent. Using the result directly in an if statement unboxes it
                // and throws NullPointerException on null. Callers should test for null or use
                // Boolean.TRUE.equals on the result. The same applies to every other is getter in
                // this class and in the vote filters.
                return ignoreAuthor;
            }

            /**
             * Sets the value of the ignoreAuthor property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreAuthor(Boolean value) {
                this.ignoreAuthor = value;
            }

            /**
             * Gets the value of the ignoreNonAuthor property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreNonAuthor() {
                return ignoreNonAuthor;
            }

            /**
             * Sets the value of the ignoreNonAuthor property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreNonAuthor(Boolean value) {
                this.ignoreNonAuthor = value;
            }

            /**
             * Gets the value of the ignoreCommitter property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreCommitter() {
                return ignoreCommitter;
            }

            /**
             * Sets the value of the ignoreCommitter property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreCommitter(Boolean value) {
                this.ignoreCommitter = value;
            }

            /**
             * Gets the value of the ignoreNonCommitter property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreNonCommitter() {
                return ignoreNonCommitter;
            }

            /**
             * Sets the value of the ignoreNonCommitter property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreNonCommitter(Boolean value) {
                this.ignoreNonCommitter = value;
            }

            /**
             * Gets the value of the ignoreOwner property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreOwner() {
                return ignoreOwner;
            }

            /**
             * Sets the value of the ignoreOwner property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreOwner(Boolean value) {
                this.ignoreOwner = value;
            }

            /**
             * Gets the value of the ignoreNonOwner property.
             * 
             * @return
             *     possible object is
             *     {@link Boolean }
             *     
             */
            public Boolean isIgnoreNonOwner() {
                return ignoreNonOwner;
            }

            /**
             * Sets the value of the ignoreNonOwner property.
             * 
             * @param value
             *     allowed object is
             *     {@link Boolean }
             *     
             */
            public void setIgnoreNonOwner(Boolean value) {
                this.ignoreNonOwner = value;
            }

            // The output uses the shared strategy with a null root locator, the same as the other
            // toString methods.
            public String toString() {
                final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // The order appendStart, fields, appendEnd is kept, and the caller's buffer is
            // returned.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            // The lists are tested through their fields so printing does not allocate them. Each
            // Boolean is flagged as set only when non-null, so an absent attribute is kept
            // distinct from false.
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                {
                    List<String> theCurrentUser;
                    theCurrentUser = (((this.currentUser!= null)&&(!this.currentUser.isEmpty()))?this.getCurrentUser():null);
                    strategy.appendField(locator, this, "currentUser", buffer, theCurrentUser, ((this.currentUser!= null)&&(!this.currentUser.isEmpty())));
                }
                {
                    List<String> theCurrentUserGroup;
                    theCurrentUserGroup = (((this.currentUserGroup!= null)&&(!this.currentUserGroup.isEmpty()))?this.getCurrentUserGroup():null);
                    strategy.appendField(locator, this, "currentUserGroup", buffer, theCurrentUserGroup, ((this.currentUserGroup!= null)&&(!this.currentUserGroup.isEmpty())));
                }
                {
                    Boolean theIgnoreAuthor;
                    theIgnoreAuthor = this.isIgnoreAuthor();
                    strategy.appendField(locator, this, "ignoreAuthor", buffer, theIgnoreAuthor, (this.ignoreAuthor!= null));
                }
                {
                    Boolean theIgnoreNonAuthor;
                    theIgnoreNonAuthor = this.isIgnoreNonAuthor();
                    strategy.appendField(locator, this, "ignoreNonAuthor", buffer, theIgnoreNonAuthor, (this.ignoreNonAuthor!= null));
                }
                {
                    Boolean theIgnoreCommitter;
                    theIgnoreCommitter = this.isIgnoreCommitter();
                    strategy.appendField(locator, this, "ignoreCommitter", buffer, theIgnoreCommitter, (this.ignoreCommitter!= null));
                }
                {
                    Boolean theIgnoreNonCommitter;
                    theIgnoreNonCommitter = this.isIgnoreNonCommitter();
                    strategy.appendField(locator, this, "ignoreNonCommitter", buffer, theIgnoreNonCommitter, (this.ignoreNonCommitter!= null));
                }
                {
                    Boolean theIgnoreOwner;
                    theIgnoreOwner = this.isIgnoreOwner();
                    strategy.appendField(locator, this, "ignoreOwner", buffer, theIgnoreOwner, (this.ignoreOwner!= null));
                }
                {
                    Boolean theIgnoreNonOwner;
                    theIgnoreNonOwner = this.isIgnoreNonOwner();
                    strategy.appendField(locator, this, "ignoreNonOwner", buffer, theIgnoreNonOwner, (this.ignoreNonOwner!= null));
                }
                return buffer;
            }

            // This dispatches to the visit overload for UserFilter.
            public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                return aVisitor.visit(this);
            }

        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {

        })
        public static class VotingCondition
            implements Visitable, ToString2
        {

            // propOrder above is empty, and in JAXB an empty propOrder means the child elements
            // are unordered. The seven filter elements may appear in any sequence in the XML, so
            // nothing may depend on their order. Each filter is held in a single field, so one
            // condition carries at most one filter of each kind. A null field means that filter
            // element was absent. Like the other nested types, this is an anonymous static type
            // with no root element, and it is read and written only as a VotingCondition child of
            // SubmitRule. It relies on the implicit no-argument constructor. Declaring a
            // constructor with parameters would remove that constructor and break unmarshalling
            // unless a no-argument one is added back.
            @XmlElement(name = "VoteVoterFilter")
            protected VoteVoterFilter voteVoterFilter;
            @XmlElement(name = "VoteAuthorFilter")
            protected VoteAuthorFilter voteAuthorFilter;
            @XmlElement(name = "VoteCountingFilter")
            protected VoteCountingFilter voteCountingFilter;
            @XmlElement(name = "VoteSummingFilter")
            protected VoteSummingFilter voteSummingFilter;
            @XmlElement(name = "VoteRangeFilter")
            protected VoteRangeFilter voteRangeFilter;
            @XmlElement(name = "VoteCommitterFilter")
            protected VoteCommitterFilter voteCommitterFilter;
            @XmlElement(name = "VoteOwnerFilter")
            protected VoteOwnerFilter voteOwnerFilter;
            // votingCategory is required only by the schema. Without validation it can still be
            // null.
            @XmlAttribute(name = "votingCategory", required = true)
            protected String votingCategory;
            // value is a signed Integer, so negative values are allowed. Null means the attribute
            // was absent, which is different from 0.
            @XmlAttribute(name = "value")
            protected Integer value;

            /**
             * Gets the value of the voteVoterFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteVoterFilter }
             *     
             */
            public VoteVoterFilter getVoteVoterFilter() {
                return voteVoterFilter;
            }

            /**
             * Sets the value of the voteVoterFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteVoterFilter }
             *     
             */
            public void setVoteVoterFilter(VoteVoterFilter value) {
                this.voteVoterFilter = value;
            }

            /**
             * Gets the value of the voteAuthorFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteAuthorFilter }
             *     
             */
            public VoteAuthorFilter getVoteAuthorFilter() {
                return voteAuthorFilter;
            }

            /**
             * Sets the value of the voteAuthorFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteAuthorFilter }
             *     
             */
            public void setVoteAuthorFilter(VoteAuthorFilter value) {
                this.voteAuthorFilter = value;
            }

            /**
             * Gets the value of the voteCountingFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteCountingFilter }
             *     
             */
            public VoteCountingFilter getVoteCountingFilter() {
                return voteCountingFilter;
            }

            /**
             * Sets the value of the voteCountingFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteCountingFilter }
             *     
             */
            public void setVoteCountingFilter(VoteCountingFilter value) {
                this.voteCountingFilter = value;
            }

            /**
             * Gets the value of the voteSummingFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteSummingFilter }
             *     
             */
            public VoteSummingFilter getVoteSummingFilter() {
                return voteSummingFilter;
            }

            /**
             * Sets the value of the voteSummingFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteSummingFilter }
             *     
             */
            public void setVoteSummingFilter(VoteSummingFilter value) {
                this.voteSummingFilter = value;
            }

            /**
             * Gets the value of the voteRangeFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteRangeFilter }
             *     
             */
            public VoteRangeFilter getVoteRangeFilter() {
                return voteRangeFilter;
            }

            /**
             * Sets the value of the voteRangeFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteRangeFilter }
             *     
             */
            public void setVoteRangeFilter(VoteRangeFilter value) {
                this.voteRangeFilter = value;
            }

            /**
             * Gets the value of the voteCommitterFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteCommitterFilter }
             *     
             */
            public VoteCommitterFilter getVoteCommitterFilter() {
                return voteCommitterFilter;
            }

            /**
             * Sets the value of the voteCommitterFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteCommitterFilter }
             *     
             */
            public void setVoteCommitterFilter(VoteCommitterFilter value) {
                this.voteCommitterFilter = value;
            }

            /**
             * Gets the value of the voteOwnerFilter property.
             * 
             * @return
             *     possible object is
             *     {@link VoteOwnerFilter }
             *     
             */
            public VoteOwnerFilter getVoteOwnerFilter() {
                return voteOwnerFilter;
            }

            /**
             * Sets the value of the voteOwnerFilter property.
             * 
             * @param value
             *     allowed object is
             *     {@link VoteOwnerFilter }
             *     
             */
            public void setVoteOwnerFilter(VoteOwnerFilter value) {
                this.voteOwnerFilter = value;
            }

            /**
             * Gets the value of the votingCategory property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getVotingCategory() {
                return votingCategory;
            }

            /**
             * Sets the value of the votingCategory property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setVotingCategory(String value) {
                this.votingCategory = value;
            }

            /**
             * Gets the value of the value property.
             * 
             * @return
             *     possible object is
             *     {@link Integer }
             *     
             */
            public Integer getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             * 
             * @param value
             *     allowed object is
             *     {@link Integer }
             *     
             */
            public void setValue(Integer value) {
                this.value = value;
            }

            // The output uses the shared strategy with a null root locator. The nested filters are
            // rendered as field values.
            public String toString() {
                final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // The order appendStart, fields, appendEnd is kept, and the caller's buffer is
            // returned so a parent can embed this text.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            // Each of the seven filters is flagged as set only when non-null, so the printed form
            // shows which filter elements were present.
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                {
                    VoteVoterFilter theVoteVoterFilter;
                    theVoteVoterFilter = this.getVoteVoterFilter();
                    strategy.appendField(locator, this, "voteVoterFilter", buffer, theVoteVoterFilter, (this.voteVoterFilter!= null));
                }
                {
                    VoteAuthorFilter theVoteAuthorFilter;
                    theVoteAuthorFilter = this.getVoteAuthorFilter();
                    strategy.appendField(locator, this, "voteAuthorFilter", buffer, theVoteAuthorFilter, (this.voteAuthorFilter!= null));
                }
                {
                    VoteCountingFilter theVoteCountingFilter;
                    theVoteCountingFilter = this.getVoteCountingFilter();
                    strategy.appendField(locator, this, "voteCountingFilter", buffer, theVoteCountingFilter, (this.voteCountingFilter!= null));
                }
                {
                    VoteSummingFilter theVoteSummingFilter;
                    theVoteSummingFilter = this.getVoteSummingFilter();
                    strategy.appendField(locator, this, "voteSummingFilter", buffer, theVoteSummingFilter, (this.voteSummingFilter!= null));
                }
                {
                    VoteRangeFilter theVoteRangeFilter;
                    theVoteRangeFilter = this.getVoteRangeFilter();
                    strategy.appendField(locator, this, "voteRangeFilter", buffer, theVoteRangeFilter, (this.voteRangeFilter!= null));
                }
                {
                    VoteCommitterFilter theVoteCommitterFilter;
                    theVoteCommitterFilter = this.getVoteCommitterFilter();
                    strategy.appendField(locator, this, "voteCommitterFilter", buffer, theVoteCommitterFilter, (this.voteCommitterFilter!= null));
                }
                {
                    VoteOwnerFilter theVoteOwnerFilter;
                    theVoteOwnerFilter = this.getVoteOwnerFilter();
                    strategy.appendField(locator, this, "voteOwnerFilter", buffer, theVoteOwnerFilter, (this.voteOwnerFilter!= null));
                }
                {
                    String theVotingCategory;
                    theVotingCategory = this.getVotingCategory();
                    strategy.appendField(locator, this, "votingCategory", buffer, theVotingCategory, (this.votingCategory!= null));
                }
                {
                    Integer theValue;
                    theValue = this.getValue();
                    strategy.appendField(locator, this, "value", buffer, theValue, (this.value!= null));
                }
                return buffer;
            }

            // This dispatches to the visit overload for VotingCondition.
            public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                return aVisitor.visit(this);
            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteAuthorFilter
                implements Visitable, ToString2
            {

                /**
                 * This filter has only two optional Boolean attributes and no child elements, so
                 * its XmlType has no propOrder. Each attribute is null when absent. It is written
                 * only as a VoteAuthorFilter child of VotingCondition.
                 */
                @XmlAttribute(name = "ignoreAuthorVotes")
                protected Boolean ignoreAuthorVotes;
                @XmlAttribute(name = "ignoreNonAuthorVotes")
                protected Boolean ignoreNonAuthorVotes;

                /**
                 * Gets the value of the ignoreAuthorVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreAuthorVotes() {
                    return ignoreAuthorVotes;
                }

                /**
                 * Sets the value of the ignoreAuthorVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreAuthorVotes(Boolean value) {
                    this.ignoreAuthorVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonAuthorVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreNonAuthorVotes() {
                    return ignoreNonAuthorVotes;
                }

                /**
                 * Sets the value of the ignoreNonAuthorVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreNonAuthorVotes(Boolean value) {
                    this.ignoreNonAuthorVotes = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * A Boolean that is null is flagged as unset, which keeps an absent attribute
                 * distinct from FALSE.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Boolean theIgnoreAuthorVotes;
                        theIgnoreAuthorVotes = this.isIgnoreAuthorVotes();
                        strategy.appendField(locator, this, "ignoreAuthorVotes", buffer, theIgnoreAuthorVotes, (this.ignoreAuthorVotes!= null));
                    }
                    {
                        Boolean theIgnoreNonAuthorVotes;
                        theIgnoreNonAuthorVotes = this.isIgnoreNonAuthorVotes();
                        strategy.appendField(locator, this, "ignoreNonAuthorVotes", buffer, theIgnoreNonAuthorVotes, (this.ignoreNonAuthorVotes!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteAuthorFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteCommitterFilter
                implements Visitable, ToString2
            {

                /**
                 * This filter has two optional Boolean attributes and no elements. Null means the
                 * attribute was absent, and that state is kept separate from FALSE.
                 */
                @XmlAttribute(name = "ignoreCommitterVotes")
                protected Boolean ignoreCommitterVotes;
                @XmlAttribute(name = "ignoreNonCommitterVotes")
                protected Boolean ignoreNonCommitterVotes;

                /**
                 * Gets the value of the ignoreCommitterVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreCommitterVotes() {
                    return ignoreCommitterVotes;
                }

                /**
                 * Sets the value of the ignoreCommitterVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreCommitterVotes(Boolean value) {
                    this.ignoreCommitterVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonCommitterVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreNonCommitterVotes() {
                    return ignoreNonCommitterVotes;
                }

                /**
                 * Sets the value of the ignoreNonCommitterVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreNonCommitterVotes(Boolean value) {
                    this.ignoreNonCommitterVotes = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * Each flag is set only for a non-null field, as in the other filters.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Boolean theIgnoreCommitterVotes;
                        theIgnoreCommitterVotes = this.isIgnoreCommitterVotes();
                        strategy.appendField(locator, this, "ignoreCommitterVotes", buffer, theIgnoreCommitterVotes, (this.ignoreCommitterVotes!= null));
                    }
                    {
                        Boolean theIgnoreNonCommitterVotes;
                        theIgnoreNonCommitterVotes = this.isIgnoreNonCommitterVotes();
                        strategy.appendField(locator, this, "ignoreNonCommitterVotes", buffer, theIgnoreNonCommitterVotes, (this.ignoreNonCommitterVotes!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteCommitterFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteCountingFilter
                implements Visitable, ToString2
            {

                /**
                 * This filter has only attributes, so it needs no propOrder. Both limits are
                 * unsignedInt mapped to Long, because the unsigned maximum of 4294967295 exceeds
                 * int's 2147483647. Null means no limit was given. Nothing here checks that
                 * minCount does not exceed maxCount, and the setters accept negative values.
                 */
                @XmlAttribute(name = "minCount")
                @XmlSchemaType(name = "unsignedInt")
                protected Long minCount;
                @XmlAttribute(name = "maxCount")
                @XmlSchemaType(name = "unsignedInt")
                protected Long maxCount;

                /**
                 * Gets the value of the minCount property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Long }
                 *     
                 */
                public Long getMinCount() {
                    // This returns null when minCount was absent. Unboxing without a check throws
                    // NullPointerException. The same holds for getMaxCount.
                    return minCount;
                }

                /**
                 * Sets the value of the minCount property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Long }
                 *     
                 */
                public void setMinCount(Long value) {
                    this.minCount = value;
                }

                /**
                 * Gets the value of the maxCount property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Long }
                 *     
                 */
                public Long getMaxCount() {
                    return maxCount;
                }

                /**
                 * Sets the value of the maxCount property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Long }
                 *     
                 */
                public void setMaxCount(Long value) {
                    this.maxCount = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * Each limit is printed as set only when non-null, so an absent limit does not
                 * appear as 0.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Long theMinCount;
                        theMinCount = this.getMinCount();
                        strategy.appendField(locator, this, "minCount", buffer, theMinCount, (this.minCount!= null));
                    }
                    {
                        Long theMaxCount;
                        theMaxCount = this.getMaxCount();
                        strategy.appendField(locator, this, "maxCount", buffer, theMaxCount, (this.maxCount!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteCountingFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteOwnerFilter
                implements Visitable, ToString2
            {

                /**
                 * This filter has two optional Boolean attributes, each null when absent. It has
                 * no child elements and no propOrder.
                 */
                @XmlAttribute(name = "ignoreOwnerVotes")
                protected Boolean ignoreOwnerVotes;
                @XmlAttribute(name = "ignoreNonOwnerVotes")
                protected Boolean ignoreNonOwnerVotes;

                /**
                 * Gets the value of the ignoreOwnerVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreOwnerVotes() {
                    return ignoreOwnerVotes;
                }

                /**
                 * Sets the value of the ignoreOwnerVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreOwnerVotes(Boolean value) {
                    this.ignoreOwnerVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonOwnerVotes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Boolean }
                 *     
                 */
                public Boolean isIgnoreNonOwnerVotes() {
                    return ignoreNonOwnerVotes;
                }

                /**
                 * Sets the value of the ignoreNonOwnerVotes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Boolean }
                 *     
                 */
                public void setIgnoreNonOwnerVotes(Boolean value) {
                    this.ignoreNonOwnerVotes = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * Each flag follows the field's null state, so TRUE, FALSE and absent remain
                 * distinguishable in the output.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Boolean theIgnoreOwnerVotes;
                        theIgnoreOwnerVotes = this.isIgnoreOwnerVotes();
                        strategy.appendField(locator, this, "ignoreOwnerVotes", buffer, theIgnoreOwnerVotes, (this.ignoreOwnerVotes!= null));
                    }
                    {
                        Boolean theIgnoreNonOwnerVotes;
                        theIgnoreNonOwnerVotes = this.isIgnoreNonOwnerVotes();
                        strategy.appendField(locator, this, "ignoreNonOwnerVotes", buffer, theIgnoreNonOwnerVotes, (this.ignoreNonOwnerVotes!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteOwnerFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteRangeFilter
                implements Visitable, ToString2
            {

                /**
                 * Both bounds are signed Integer values, so negative bounds such as -2 are valid.
                 * Null means that bound was absent. Nothing here checks that lowerRange does not
                 * exceed upperRange.
                 */
                @XmlAttribute(name = "lowerRange")
                protected Integer lowerRange;
                @XmlAttribute(name = "upperRange")
                protected Integer upperRange;

                /**
                 * Gets the value of the lowerRange property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Integer }
                 *     
                 */
                public Integer getLowerRange() {
                    // This returns null when the attribute was absent. Unboxing to int without a
                    // check throws NullPointerException. The same holds for getUpperRange.
                    return lowerRange;
                }

                /**
                 * Sets the value of the lowerRange property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Integer }
                 *     
                 */
                public void setLowerRange(Integer value) {
                    this.lowerRange = value;
                }

                /**
                 * Gets the value of the upperRange property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Integer }
                 *     
                 */
                public Integer getUpperRange() {
                    return upperRange;
                }

                /**
                 * Sets the value of the upperRange property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Integer }
                 *     
                 */
                public void setUpperRange(Integer value) {
                    this.upperRange = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * A bound is flagged as set only when its field is non-null, so an absent bound is
                 * not shown as 0.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Integer theLowerRange;
                        theLowerRange = this.getLowerRange();
                        strategy.appendField(locator, this, "lowerRange", buffer, theLowerRange, (this.lowerRange!= null));
                    }
                    {
                        Integer theUpperRange;
                        theUpperRange = this.getUpperRange();
                        strategy.appendField(locator, this, "upperRange", buffer, theUpperRange, (this.upperRange!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteRangeFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteSummingFilter
                implements Visitable, ToString2
            {

                /**
                 * Both limits are signed Integer values within the range -2147483648 to
                 * 2147483647, so negative limits are allowed. Null means no limit. Nothing here
                 * checks that minSum does not exceed maxSum.
                 */
                @XmlAttribute(name = "minSum")
                protected Integer minSum;
                @XmlAttribute(name = "maxSum")
                protected Integer maxSum;

                /**
                 * Gets the value of the minSum property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Integer }
                 *     
                 */
                public Integer getMinSum() {
                    // This returns null when minSum was absent. Unboxing without a check throws
                    // NullPointerException. The same holds for getMaxSum.
                    return minSum;
                }

                /**
                 * Sets the value of the minSum property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Integer }
                 *     
                 */
                public void setMinSum(Integer value) {
                    this.minSum = value;
                }

                /**
                 * Gets the value of the maxSum property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Integer }
                 *     
                 */
                public Integer getMaxSum() {
                    return maxSum;
                }

                /**
                 * Sets the value of the maxSum property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Integer }
                 *     
                 */
                public void setMaxSum(Integer value) {
                    this.maxSum = value;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                /**
                 * Each limit is printed as set only when its field is non-null.
                 */
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        Integer theMinSum;
                        theMinSum = this.getMinSum();
                        strategy.appendField(locator, this, "minSum", buffer, theMinSum, (this.minSum!= null));
                    }
                    {
                        Integer theMaxSum;
                        theMaxSum = this.getMaxSum();
                        strategy.appendField(locator, this, "maxSum", buffer, theMaxSum, (this.maxSum!= null));
                    }
                    return buffer;
                }

                /**
                 * This dispatches to the visit overload for VoteSummingFilter.
                 */
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }


            /**
             * <p>Java class for anonymous complex type.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "voter",
                "voterGroup"
            })
            public static class VoteVoterFilter
                implements Visitable, ToString2
            {

                // This filter holds two repeated string elements, Voter then VoterGroup as
                // propOrder sets, with one element per list entry. A null or empty list writes no
                // elements.
                @XmlElement(name = "Voter")
                protected List<String> voter;
                @XmlElement(name = "VoterGroup")
                protected List<String> voterGroup;

                /**
                 * Gets the value of the voter property.
                 * 
                 * <p>This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the voter property.
                 * 
                 * <p>For example, to add a new item, do as follows:
                 * <pre>
                 *    getVoter().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>Objects of the following type(s) are allowed in the list
                 * {@link String }
                 * 
                 * 
                 */
                public List<String> getVoter() {
                    // The list is created on first read, so the getter never returns null.
                    // voterGroup follows the same rule.
                    if (voter == null) {
                        voter = new ArrayList<String>();
                    }
                    return this.voter;
                }

                /**
                 * Gets the value of the voterGroup property.
                 * 
                 * <p>This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the voterGroup property.
                 * 
                 * <p>For example, to add a new item, do as follows:
                 * <pre>
                 *    getVoterGroup().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>Objects of the following type(s) are allowed in the list
                 * {@link String }
                 * 
                 * 
                 */
                public List<String> getVoterGroup() {
                    if (voterGroup == null) {
                        voterGroup = new ArrayList<String>();
                    }
                    return this.voterGroup;
                }

                public String toString() {
                    final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                // Each list is tested through its field before the getter is called, so printing
                // never allocates a list. Null and empty print alike.
                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
                    {
                        List<String> theVoter;
                        theVoter = (((this.voter!= null)&&(!this.voter.isEmpty()))?this.getVoter():null);
                        strategy.appendField(locator, this, "voter", buffer, theVoter, ((this.voter!= null)&&(!this.voter.isEmpty())));
                    }
                    {
                        List<String> theVoterGroup;
                        theVoterGroup = (((this.voterGroup!= null)&&(!this.voterGroup.isEmpty()))?this.getVoterGroup():null);
                        strategy.appendField(locator, this, "voterGroup", buffer, theVoterGroup, ((this.voterGroup!= null)&&(!this.voterGroup.isEmpty())));
                    }
                    return buffer;
                }

                // This dispatches to the visit overload for VoteVoterFilter.
                public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E {
                    return aVisitor.visit(this);
                }

            }

        }

    }

}
