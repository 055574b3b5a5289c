#!/bin/bash
# Builds the plugins, starts the TeamForge stand-in on its data file, inits a Gerrit 2.14 site (or
# reuses one), points it at the stand-in, copies the plugin jars into SITE/plugins and starts Gerrit.
# Usage: scripts/start.sh [SITE] (default target/site). Ports: GERRIT_HTTP_PORT (8080),
# GERRIT_SSH_PORT (29418), TEAMFORGE_PORT (8090), SYNC_PORT (8091), BROWSER_PORT (9082); data file:
# TEAMFORGE_DATA; teamforge.replicationMode: REPLICATION_MODE (DISABLED, MASTER or SLAVE). A
# stand-in that already answers on TEAMFORGE_PORT (a master's, for a replica) is used as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
TOP=$PWD
SITE=$(realpath -m "${1:-target/site}")
HTTP_PORT=${GERRIT_HTTP_PORT:-8080}
SSH_PORT=${GERRIT_SSH_PORT:-29418}
TF_PORT=${TEAMFORGE_PORT:-8090}
SYNC_PORT=${SYNC_PORT:-8091}
BROWSER_PORT=${BROWSER_PORT:-9082}
TF_DATA=$(realpath "${TEAMFORGE_DATA:-stubs/teamforge/data/example.json}")
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED
 --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED
 --add-opens java.base/java.net=ALL-UNNAMED --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
 --add-opens java.management/sun.management=ALL-UNNAMED"

mvn -B -q package -DskipTests
HOST=target/gerrit-host
mkdir -p $HOST
for a in com.google.gerrit:gerrit-acceptance-framework:2.14 org.bouncycastle:bcprov-jdk15on:1.56 \
    org.bouncycastle:bcpkix-jdk15on:1.56; do
  mvn -B -q -N dependency:copy -Dartifact=$a -DoutputDirectory=$HOST
done
GERRIT_CP=$(ls $TOP/$HOST/*.jar | tr '\n' ':')
gerrit() {
  java $OPENS -Dgerrit.classpath=$GERRIT_CP -Dlog4j.configuration=file:$TOP/scripts/log4j.properties \
    scripts/GerritLauncher.java "$@"
}

# The TeamForge stand-in
mvn -B -q -f stubs/teamforge/pom.xml dependency:build-classpath -Dmdep.outputFile=$TOP/target/teamforge-cp.txt
if ! curl -sf "http://127.0.0.1:$TF_PORT/stub/state" >/dev/null; then
  java -cp stubs/teamforge/target/classes:$(cat target/teamforge-cp.txt) teamforge.standin.TeamForgeStandIn \
    $TF_PORT "$TF_DATA" > target/teamforge-standin.log 2>&1 &
  TF_PID=$!
  for i in $(seq 30); do curl -sf "http://127.0.0.1:$TF_PORT/stub/state" >/dev/null && break; sleep 1; done
  trap 'kill $TF_PID 2>/dev/null' EXIT
fi

[ -f "$SITE/etc/gerrit.config" ] || gerrit Init -d "$SITE" --batch --no-auto-start
# The replication pushes read the host key with JSch, which takes PEM only.
ssh-keygen -q -p -m PEM -N '' -f "$SITE/etc/ssh_host_rsa_key" >/dev/null
cfg() { git config -f "$SITE/etc/gerrit.config" "$@"; }
cfg httpd.listenUrl "http://127.0.0.1:$HTTP_PORT/"
cfg sshd.listenAddress "127.0.0.1:$SSH_PORT"
cfg gerrit.canonicalWebUrl "http://127.0.0.1:$HTTP_PORT/"
cfg auth.type DEVELOPMENT_BECOME_ANY_ACCOUNT
cfg gerrit.basePath "$SITE/git"
cfg teamforge.url "http://127.0.0.1:$TF_PORT"
cfg teamforge.soap "http://127.0.0.1:$TF_PORT"
cfg teamforge.username admin
cfg teamforge.syncListenUrl "http://127.0.0.1:$SYNC_PORT/"
cfg repository-browser.listenUrl "http://127.0.0.1:$BROWSER_PORT/"
cfg teamforge.replicationMode "${REPLICATION_MODE:-DISABLED}"
cfg teamforge.notificationGitMultiMailPyPath "$TOP/stubs/git-multimail"
git config -f "$SITE/etc/secure.config" teamforge.password admin
git config -f "$SITE/etc/secure.config" teamforge.scmSharedSecret stand-in-secret
cfg teamforge.repositoryRoot "$SITE/git"
# The Gerrit external system of the stand-in's data; the sync plugin's init step takes it over
# into git/teamforge-integration.config.
[ -f "$SITE/git/teamforge-integration.config" ] || cfg teamforge.externalSystemId exsy1001

mkdir -p "$SITE/plugins"
cp plugin/target/teamforge-{sync,historyprotection,notification}.jar "$SITE/plugins/"
# Runs the plugins' init steps: the sync plugin connects to TeamForge and updates its external system.
gerrit Init -d "$SITE" --batch --no-auto-start
# The init step sets the URL TeamForge's proxy would serve (http://<host>/gerrit); this run has none.
cfg gerrit.canonicalWebUrl "http://127.0.0.1:$HTTP_PORT/"
gerrit Daemon -d "$SITE"
