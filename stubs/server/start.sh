#!/bin/sh
# Starts the stand-in SDK server and log service (stubs/server/StandInServer.java) in the
# foreground. The first run makes, under target/standin/: the service's self-signed key pair
# (server.p12), the client's truststore (truststore.p12) and a hosts file that maps the log
# service's host name to 127.0.0.1. The client gets them through JVM settings:
#   -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   -Djdk.net.hosts.file=target/standin/hosts
# Ports: STANDIN_PORT (server, 18080) and STANDIN_TLS_PORT (log service, 18443).
set -e
cd "$(dirname "$0")/../.."
DIR=target/standin
PASS=changeit
PROJECT=standin
HOST=$PROJECT.cn-local.log.aliyuncs.com
if [ ! -f "$DIR/truststore.p12" ]; then
    mkdir -p "$DIR"
    keytool -genkeypair -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS" \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$HOST" \
        -ext "SAN=dns:$HOST,dns:localhost,ip:127.0.0.1"
    keytool -exportcert -keystore "$DIR/server.p12" -storepass "$PASS" -alias standin -file "$DIR/server.crt"
    keytool -importcert -noprompt -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass "$PASS" \
        -alias standin -file "$DIR/server.crt"
    # jdk.net.hosts.file replaces every lookup, so the loopback names are listed too.
    printf '127.0.0.1 localhost %s %s\n' "$HOST" "$(hostname)" > "$DIR/hosts"
fi
exec java stubs/server/StandInServer.java "${STANDIN_PORT:-18080}" "${STANDIN_TLS_PORT:-18443}" \
    "$DIR/server.p12" "$PASS" "$PROJECT"
