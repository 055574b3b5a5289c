/*
 * Collects labels, a submit type and access settings through the nested Builder, whose build()
 * hands its current values to the private constructor. The builder can be reused, and each build()
 * takes the values it holds at that moment.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Immutable, like Label. The public final fields are serialized directly; parts the builder was
 * not given stay null and are left out.
 */
@XmlRootElement @XmlType @JsonInclude(JsonInclude.Include.NON_NULL) public class ProjectConfig {

    public final Map<String, Label> labels;
    public final SubmitType submitType;
    public final ProjectAccess access;
    public final String _type;

    public static class Builder {

        private Map<String, Label> labels;
        private SubmitType submitType;
        private ProjectAccess access;

        public Builder withLabels(final Map<String, Label> newLabels) {
            // Copying means later changes to the caller's map do not reach the built config;
            // Guava's copy rejects null keys and values, while a null map keeps labels null.
            labels = newLabels == null ? null : ImmutableMap.copyOf(newLabels);
            return this;
        }

        public Builder withSubmitType(final SubmitType newSubmitType) {
            submitType = newSubmitType;
            return this;
        }

        public Builder withProjectAccess(final ProjectAccess newAccess) {
            access = newAccess;
            return this;
        }

        public ProjectConfig build() {
            return new ProjectConfig(labels, submitType, access);
        }
    }

    private ProjectConfig(final Map<String, Label> labels, final SubmitType submitType,
            final ProjectAccess access) {
        this.labels = labels;
        this.submitType = submitType;
        this.access = access;
        // The type tag is fixed here rather than passed in, so every config carries
        // "project_config".
        this._type = "project_config";
    }
}
