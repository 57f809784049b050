#!/usr/bin/env bash
# Stand-in for the outside web services (no internet here). Makes a self-signed certificate naming
# every host of the hosts file beside this script (once), a trust store holding it, then starts the
# HTTPS stand-in (stubs/internet/target/internet-stub.jar, built by the root `mvn -B package`) on
# 127.0.0.1:443. Run PteroWrapper with:
#   -Djdk.net.hosts.file=stubs/internet/hosts
#   -Djavax.net.ssl.trustStore=stubs/internet/certs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
certs="$here/certs"
mkdir -p "$certs"
if [[ ! -f "$certs/server.p12" ]]; then
  san=$(grep -v '^#' "$here/hosts" | tr -s ' ' '\n' | grep -v '^127\.0\.0\.1$' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=PteroWrapper internet stand-in" \
    -ext "san=$san,ip:127.0.0.1" -keystore "$certs/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias stub -keystore "$certs/server.p12" -storepass changeit -file "$certs/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$certs/stub.cer" -keystore "$certs/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
exec java -jar "$here/target/internet-stub.jar" "$certs/server.p12" changeit \
  "$here/../minecraft-server/target/minecraft-server.jar" "$here/../bin"
