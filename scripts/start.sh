#!/bin/bash
# Builds the EAR, provisions WildFly 26.1.3.Final from Maven Central into .wildfly/, configures
# standalone-full (MariaDB datasource java:/doorisPortalDB, the JMS names the code uses, the
# "loom" security domain), starts MariaDB if needed, deploys the EAR and leaves the server running.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
WF_VERSION=26.1.3.Final
WF=$ROOT/.wildfly/wildfly-$WF_VERSION
bash scripts/db-setup.sh

mvn -B -ntp -q install -DskipTests
if [ ! -d "$WF" ]; then
  mvn -B -ntp -q dependency:unpack -Dartifact=org.wildfly:wildfly-dist:$WF_VERSION:zip -DoutputDirectory="$ROOT/.wildfly" -Dmdep.markersDirectory="$ROOT/.wildfly/markers"
fi
mvn -B -ntp -q dependency:copy -Dartifact=com.mysql:mysql-connector-j:8.0.33 -DoutputDirectory="$WF/standalone/deployments"

# java.security.acl.Group (gone from JDK 17) for PicketBox and the login modules
ACL=$ROOT/stubs/acl/target/classes
export JAVA_OPTS="-Xms512m -Xmx2g -Djava.net.preferIPv4Stack=true -Djava.awt.headless=true --patch-module java.base=$ACL --add-exports java.base/java.security.acl=ALL-UNNAMED -Djboss.modules.system.pkgs=org.jboss.byteman,java.security.acl"

if [ ! -f "$WF/standalone/configuration/.loom-configured" ]; then
  "$WF/bin/jboss-cli.sh" --file=/dev/stdin <<'CLI'
embed-server --server-config=standalone-full.xml --std-out=discard
data-source add --name=doorisPortalDB --jndi-name=java:/doorisPortalDB --driver-name=mysql-connector-j-8.0.33.jar --connection-url=jdbc:mysql://localhost:3306/loom?useUnicode=true&characterEncoding=UTF-8 --user-name=loom --password=loom --enabled=true
jms-queue add --queue-address=processInstanceQueue --entries=[java:/queue/processInstanceQueue]
jms-queue add --queue-address=calculateTimeQueue --entries=[java:/queue/calculateTimeQueue]
jms-topic add --topic-address=BpmTopic --entries=[java:/topic/BpmTopic]
/subsystem=ejb3/application-security-domain=loom:add(security-domain=ApplicationDomain)
/subsystem=undertow/application-security-domain=loom:add(security-domain=ApplicationDomain)
stop-embedded-server
CLI
  touch "$WF/standalone/configuration/.loom-configured"
fi

cp ear/target/loom.ear "$WF/standalone/deployments/"
if ! curl -s -o /dev/null http://localhost:9990/health 2>/dev/null; then
  nohup "$WF/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 > "$ROOT/.wildfly/server.log" 2>&1 &
fi
for i in $(seq 1 120); do
  if ls "$WF/standalone/deployments/loom.ear.deployed" "$WF/standalone/deployments/loom.ear.failed" >/dev/null 2>&1; then break; fi
  sleep 2
done
ls "$WF/standalone/deployments/" | grep -E '\.(deployed|failed)$' || true
grep -E 'WFLYSRV0010|WFLYCTL0013|WFLYSRV0026' "$ROOT/.wildfly/server.log" | tail -5 || true
