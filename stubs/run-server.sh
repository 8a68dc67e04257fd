#!/usr/bin/env bash
# Starts the stand-in Paper server (stubs/) with the built plug-in and a console, in ./run.
# Extra arguments go to the host, e.g. --with LuckPerms,TAB to leave CMI out.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
mkdir -p run
args=("$@")
[ ${#args[@]} -gt 0 ] || args=(--with LuckPerms,TAB,CMI --mojang --ai-port 8765)
exec "$JAVA_HOME/bin/java" -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=run/standin-trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -jar stubs/target/fakepopulation-stubs-2.1.2-server.jar \
  --dir run "${args[@]}" plugin/target/FakePopulation-2.1.2.jar
