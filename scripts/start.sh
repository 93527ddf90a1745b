#!/bin/bash
# Builds the EAR, provisions WildFly 26.1.3.Final from Maven Central into .wildfly/, configures
# standalone-full (scripts/wildfly/loom.cli: MariaDB datasource java:/doorisPortalDB, the JMS names
# the code uses, the "loom" security domain), starts MariaDB, the stand-in servers and GreenMail
# (scripts/start-stubs.sh) if needed, deploys the EAR, seeds the super tenant on an empty database
# and leaves the server running. Arguments go to the Maven build.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
WF_VERSION=26.1.3.Final
WF=$ROOT/.wildfly/wildfly-$WF_VERSION
CONF=$WF/standalone/configuration
DEP=$WF/standalone/deployments
bash scripts/db-setup.sh

mvn -B -ntp -q install -DskipTests "$@"
if [ ! -d "$WF" ]; then
  mvn -B -ntp -q -N dependency:unpack -Dartifact=org.wildfly:wildfly-dist:$WF_VERSION:zip -DoutputDirectory="$ROOT/.wildfly" -Dmdep.overWriteReleases=true
fi
MYSQL=$WF/modules/com/mysql/main
if [ ! -f "$MYSQL/mysql-connector-j-8.0.33.jar" ]; then
  mvn -B -ntp -q -N dependency:copy -Dartifact=com.mysql:mysql-connector-j:8.0.33 -DoutputDirectory="$MYSQL"
fi
cp scripts/wildfly/mysql-module.xml "$MYSQL/module.xml"

# module com.solsarel.loom.login (the jaas-realm's login module, see scripts/wildfly) and its JAAS entry
LOGIN=$WF/modules/com/solsarel/loom/login/main
if [ ! -f "$LOGIN/loom-login.jar" ] || [ -n "$(find scripts/wildfly -newer "$LOGIN/loom-login.jar" -type f)" ]; then
  MODS=$WF/modules/system/layers/base
  rm -rf "$ROOT/.wildfly/login-classes" && mkdir -p "$LOGIN" "$ROOT/.wildfly/login-classes"
  javac -nowarn -d "$ROOT/.wildfly/login-classes" \
    -cp "$WF/jboss-modules.jar:$(ls "$MODS"/org/jboss/as/server/main/wildfly-server-*.jar):$(ls "$MODS"/org/jboss/msc/main/jboss-msc-*.jar)" \
    scripts/wildfly/src/com/solsarel/loom/wildfly/DeploymentLoginModule.java
  jar cf "$LOGIN/loom-login.jar" -C "$ROOT/.wildfly/login-classes" .
  cp scripts/wildfly/module.xml "$LOGIN/"
fi
cp scripts/wildfly/loom-jaas.conf "$CONF/"

# stand-in servers and GreenMail; their settings files go into the configuration directory
bash scripts/start-stubs.sh "$CONF"

# java.security.acl.Group (gone from JDK 17) for PicketBox and the login modules; java.xml's
# serializer and XPath packages for the XML, PDF and portal servlets; sydador reads
# sydador.properties from -Dsydador.config
ACL=$ROOT/stubs/acl/target/classes
export JAVA_OPTS="-Xms512m -Xmx2g -Djava.net.preferIPv4Stack=true -Djava.awt.headless=true --patch-module java.base=$ACL --add-exports java.base/java.security.acl=ALL-UNNAMED --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED --add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED -Djboss.modules.system.pkgs=org.jboss.byteman,java.security.acl -Dsydador.config=$CONF -Djava.rmi.server.hostname=localhost"

running() {
  "$WF/bin/jboss-cli.sh" -c --controller=127.0.0.1:9990 --commands=':read-attribute(name=server-state)' 2>/dev/null | grep -q '"running"'
}
if ! running; then
  nohup "$WF/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 > "$ROOT/.wildfly/server.log" 2>&1 &
  for i in $(seq 1 90); do running && break; sleep 2; done
fi
{ echo "connect 127.0.0.1:9990"; sed "s|@CONF@|$CONF|g" scripts/wildfly/loom.cli
  echo 'if (result == reload-required) of :read-attribute(name=server-state)'; echo '  :reload'; echo 'end-if'; } \
  | "$WF/bin/jboss-cli.sh" --file=/dev/stdin > "$ROOT/.wildfly/cli.log"

sleep 3
for i in $(seq 1 90); do running && break; sleep 2; done
rm -f "$DEP"/loom.ear.deployed "$DEP"/loom.ear.failed
cp ear/target/loom.ear "$DEP/"
for i in $(seq 1 150); do
  if [ -e "$DEP/loom.ear.deployed" ] || [ -e "$DEP/loom.ear.failed" ]; then break; fi
  sleep 2
done
ls "$DEP" | grep -E '\.(deployed|failed)$' || true
grep -E 'WFLYSRV0010|WFLYCTL0013|WFLYSRV0026' "$WF/standalone/log/server.log" | tail -5 || true

# seeds the super tenant (client "super", users admin and guest) through the program's own
# LoomInitManager.doInitDB, once, when the portal answers and the database holds no client "super"
INIT=http://localhost:8080/loom-portal/LoomInitManager/InitDB
if [ -f "$DEP/loom.ear.deployed" ] && curl -sf -o /dev/null -m 10 http://localhost:8080/loom-portal/AliveCheckServlet.do \
  && ! mysql -uloom -ploom -N -e "SELECT 1 FROM LOOM_IDENTITY WHERE CLASS = 'CLIENT' AND NAME_ = 'super'" loom 2>/dev/null | grep -q 1; then
  curl -s -m 300 "$INIT"; echo
fi
