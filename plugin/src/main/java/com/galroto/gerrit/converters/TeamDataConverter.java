/*
 * Maps a team row to TeamData, keeping its project id and id and building the name from the team's
 * title and id through AccountGroupUtil.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.team.TeamSoapRow;
import com.galroto.gerrit.AccountGroupUtil;
import com.google.inject.Singleton;

import java.util.function.Function;

@Singleton
public class TeamDataConverter implements Function<TeamSoapRow, TeamData> {

  @Override
  public TeamData apply(TeamSoapRow input) {
    return new TeamData(input.getProjectId(), input.getId(), AccountGroupUtil.formatTeamName(input.getTitle(), input.getId()));
  }
}
