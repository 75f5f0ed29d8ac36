#!/usr/bin/env bash
# Runs a command (e.g. `mvn test`) with the stand-in servers (stubs/servers/StandInServers.java) up on loopback.
# First it unzips the AARs the build compiles against (Maven puts no AAR on a class path), then makes
# this run's TLS certificate and the trust store the tests use (pom.xml's surefire argLine names it).
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar out=target/stubs
mvn -B -q dependency:copy@copy-aars
for f in "$aar"/*.aar; do
  d="${f%.aar}"; [ -d "$d" ] || unzip -q -o "$f" -d "$d"
done
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
  keytool -genkeypair -noprompt -alias stand-in -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:graph.localhost,dns:m.localhost,dns:images.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit
  keytool -exportcert -rfc -alias stand-in -keystore "$out/keystore.p12" -storepass changeit -file "$out/stand-in.cer"
  keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.cer" \
    -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
fi
java stubs/servers/StandInServers.java "$out/keystore.p12" >"$out/servers.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 60); do
  grep -q "stand-in servers up" "$out/servers.log" && break
  kill -0 $pid 2>/dev/null || { cat "$out/servers.log"; exit 1; }
  sleep 0.5
done
"$@"
