/*
 * Answers whether a project exists in the Gerrit project cache. The last segment of the request
 * path, as split by splitPath, is used as the project name, and only the status code carries the
 * answer: 404 when the cache returns no state and 200 otherwise. Unlike the other sync servlets,
 * it never calls printResponse and writes no body.
 */
package com.galroto.gerrit.servlets;

import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class TryFindGerritProjectServlet extends AbstractSyncHttpServlet {

   private final ProjectCache projectCache;

   @Inject
   TryFindGerritProjectServlet(ProjectCache projectCache) {
      this.projectCache = projectCache;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // Only the final segment is used, so a project name containing slashes cannot be matched
      // through this path split.
      String projectName = Iterables.getLast(splitPath(req));
      Project.NameKey projectNameKey = new Project.NameKey(projectName);
      ProjectState projectState = projectCache.get(projectNameKey);
      // ProjectCache.get yields null for an unknown name, which is mapped to 404.
      if (projectState == null) {
         resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
         resp.setStatus(HttpServletResponse.SC_OK);
      }
   }
}
