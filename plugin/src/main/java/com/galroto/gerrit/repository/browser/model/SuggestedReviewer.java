/*
 * One reviewer suggestion, which may carry an account as a Person, a group by name and id, and a
 * count. The class does not enforce which of these are set, and unset ones are omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"account", "group", "groupId", "count", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class SuggestedReviewer {

    private Person account;

    private String group;

    private String groupId;

    // Integer rather than int, so an unset count stays null and is left out of JSON instead of
    // showing 0.
    private Integer count;

    private String _type;

    public static final String TYPE = "suggested_reviewer";

    public SuggestedReviewer() {
        this.set_type(TYPE);
    }

    public Person getAccount() {
        return account;
    }

    public void setAccount(Person account) {
        this.account = account;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
