/*
 * Returns the projects whose title begins with the given prefix, as a new list in input order; an
 * empty prefix keeps every project, and a null title throws.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.google.common.collect.Streams;
import com.google.inject.Singleton;

import java.util.stream.Collectors;

@Singleton
public class FindProjectWithTitlePrefix {

  public Iterable<ProjectSoapRow> filter(Iterable<ProjectSoapRow> projects, String projectPrefix) {
    return Streams.stream(projects)
        .filter(input -> input.getTitle().startsWith(projectPrefix))
        .collect(Collectors.toList());
  }
}
