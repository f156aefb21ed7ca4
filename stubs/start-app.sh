#!/usr/bin/env bash
# Starts the app under Robolectric against the local stand-in (stubs/EdgeStub.java): makes a
# throw-away key pair whose names cover the config server and every gateway, maps those names
# to 127.0.0.1 for the app's JVM, trusts that certificate there, runs the launcher with the
# network marked validated, prints the app's log, and stops the stand-in.
# Usage: bash stubs/start-app.sh [atocms://deep-link]
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
hosts="edge-bootstrap.example www.bs8833.xyz www.betso88.asia www.garliclatte.ink"
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -validity 2 \
    -dname "CN=edge-bootstrap.example" -ext "SAN=${san%,}" \
    -keystore "$work/stub.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$work/stub.p12" -storepass changeit \
    -file "$work/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$work/stub.crt" \
    -keystore "$work/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 $hosts" > "$work/hosts"

java stubs/EdgeStub.java stubs/data "$work/stub.p12" changeit &
stub=$!
trap 'kill $stub 2>/dev/null; rm -rf "$work"' EXIT
sleep 3
mvn -B -q test -Dtest=ShellLauncher -Dlaunch.online=true -Dlaunch.link="${1:-}" \
    -Dapp.jvm.args="-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
