package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api(value = "Quality gates", produces = "application/json")
@Path(QualityGateResource.PATH)
public class QualityGateResource {

  public static final String PATH = "/2/qualityGates";

  private final QualityGateHandler qualityGateHandler;

  @Inject
  QualityGateResource(QualityGateHandler qualityGateHandler) {
    this.qualityGateHandler = qualityGateHandler;
  }

  @GET
  @ApiOperation(value = "Lists the available quality gates", nickname = "listQualityGates",
      response = QualityGateInfo.class, responseContainer = "List")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<QualityGateInfo> listQualityGates() {
    return qualityGateHandler.listQualityGates();
  }
}
