#!/bin/bash
# Starts, each only if its port is not taken, what the running program needs from outside: the
# stand-in servers of stubs/servers (Sydador broker, CBA/SaaSTec forms, SharePoint, SAML IdP) and
# GreenMail (SMTP/POP3/IMAP), all on localhost, in the background (logs and pids in .wildfly/stubs/).
# Writes the settings that point the program at them (sydador.properties, tim-cba.properties,
# sharepoint.properties, saml-sp.properties) into the directory given as $1 (the server's
# configuration directory, where the code reads them). Needs the modules installed (mvn install).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
CONF=${1:?configuration directory}
SYDADOR_PORT=${SYDADOR_PORT:-39099}
SYDADOR_REPLYPORT=${SYDADOR_REPLYPORT:-38000}
CBA_PORT=${CBA_PORT:-8781}
SHAREPOINT_PORT=${SHAREPOINT_PORT:-8782}
SAML_IDP_PORT=${SAML_IDP_PORT:-8783}
GREENMAIL_VERSION=1.6.15
RUN=$ROOT/.wildfly/stubs
mkdir -p "$RUN" "$CONF"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
  for i in $(seq 1 60); do port_open "$1" && return 0; sleep 1; done
  echo "port $1 did not open, see $RUN/$2.log" >&2; return 1
}
# start NAME PORT COMMAND...: runs COMMAND in the background unless PORT answers
start() {
  local name=$1 port=$2; shift 2
  if port_open "$port"; then echo "$name: already running on $port"; return 0; fi
  nohup "$@" > "$RUN/$name.log" 2>&1 &
  echo $! > "$RUN/$name.pid"
  wait_port "$port" "$name" && echo "$name: started on localhost:$port"
}

if [ ! -s "$RUN/classpath.txt" ] || [ stubs/servers/pom.xml -nt "$RUN/classpath.txt" ]; then
  mvn -B -ntp -q -f stubs/servers/pom.xml dependency:build-classpath -Dmdep.outputFile="$RUN/classpath.txt"
fi
CP=$ROOT/stubs/servers/target/stub-servers-1.0-SNAPSHOT.jar:$(cat "$RUN/classpath.txt")
# the JAX-WS runtime of the SOAP stand-ins reflects into java.lang (as in the tests)
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED"
GREENMAIL_JAR=$HOME/.m2/repository/com/icegreen/greenmail-standalone/$GREENMAIL_VERSION/greenmail-standalone-$GREENMAIL_VERSION.jar
[ -f "$GREENMAIL_JAR" ] || mvn -B -ntp -q -N dependency:get -Dartifact=com.icegreen:greenmail-standalone:$GREENMAIL_VERSION

start sydador "$SYDADOR_PORT" java -Djava.rmi.server.hostname=localhost -cp "$CP" stubs.sydador.SydadorBroker "$SYDADOR_PORT"
start cba "$CBA_PORT" java $OPENS -cp "$CP" stubs.cba.CbaServer "$CBA_PORT"
start sharepoint "$SHAREPOINT_PORT" java $OPENS -cp "$CP" stubs.sharepoint.SharepointServer "$SHAREPOINT_PORT" Documents loom loom
# SAML IdP for /loom-portal/saml/*: signs "admin" in with one attribute
start saml-idp "$SAML_IDP_PORT" java -cp "$CP" stubs.signin.SamlIdpServer "$SAML_IDP_PORT" admin mail=admin@super.clients.example
# GreenMail: SMTP 3025, POP3 3110, IMAP 3143; any user/password is accepted and gets a mailbox
start greenmail 3025 java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.setup.test.imap \
  -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=3080 -jar "$GREENMAIL_JAR"

# settings read from the configuration directory (sydador through -Dsydador.config, the others through
# jboss.server.config.dir); the sydador client tries reply ports upward from replyport up to 40000
cat > "$CONF/sydador.properties" <<EOF
brokerhost=localhost
port=$SYDADOR_PORT
replyport=$SYDADOR_REPLYPORT
EOF
cat > "$CONF/tim-cba.properties" <<EOF
cba-ws=http://localhost:$CBA_PORT/SaaSTecWeb?wsdl
cba-servlet=/loom-portal/CbaServlet
EOF
cat > "$CONF/sharepoint.properties" <<EOF
url=http://localhost:$SHAREPOINT_PORT
list=Documents
username=loom
password=loom
uid=loomuid
EOF
# read by the SAML service-provider stand-in (stubs.signin.SamlSpFilter)
cat > "$CONF/saml-sp.properties" <<EOF
idp-url=http://localhost:$SAML_IDP_PORT/idp/sso
EOF
