/*
 * Describes a person by id, name, username, email and a date string, tagged "person" by the
 * constructor. Each field starts null and is written to JSON only once set, so a Person given just
 * a name serializes as that name plus _type. No field is validated; email and date are stored
 * exactly as given.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "name", "username", "email", "date", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Person {

    private String id;

    private String name;

    private String username;

    private String email;

    // A plain string; its format depends entirely on what the caller passes to setDate.
    private String date;

    private String _type;

    public static final String TYPE = "person";

    public Person() {
        this.set_type(TYPE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
