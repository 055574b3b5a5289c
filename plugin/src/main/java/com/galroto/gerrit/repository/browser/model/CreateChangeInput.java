/*
 * Request body for creating a change: project, target and source branch, subject, description and
 * topic, plus filename, content and encoding strings and a publish flag. Change(CreateChangeInput)
 * copies only the project, the two branches, subject, description and topic into the new Change;
 * the file fields and publish are not carried over by that constructor. No field is checked here,
 * and any left null is omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"project", "targetBranch", "sourceBranch", "subject", "description", "topic", "filename", "content", "encoding", "publish"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CreateChangeInput {

    private String project;

    private String targetBranch;

    private String sourceBranch;

    private String subject;

    private String description;

    private String topic;

    private String filename;

    private String content;

    // Stored as a plain string with no check that it names a known encoding or matches content.
    private String encoding;

    // Boxed, so a request may leave it out; null is distinct from false, and readers of this value
    // must handle all three states.
    private Boolean publish;

    public CreateChangeInput() {
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getTargetBranch() {
        return targetBranch;
    }

    public void setTargetBranch(String targetBranch) {
        this.targetBranch = targetBranch;
    }

    public String getSourceBranch() {
        return sourceBranch;
    }

    public void setSourceBranch(String sourceBranch) {
        this.sourceBranch = sourceBranch;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Boolean getPublish() {
        return publish;
    }

    public void setPublish(Boolean publish) {
        this.publish = publish;
    }
}
