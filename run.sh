#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in servers of stubs/ on a local port and opens the MIDlet in
# MicroEmulator's window (an X display is needed), its HTTP requests going through those servers.
set -e
cd "$(dirname "$0")"
port=${PIRANHA_STUB_PORT:-8089}
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
  -Dmdep.includeScope=runtime
java stubs/StubServer.java "$port" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" \
  -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --usesystemclassloader "$@" Piranha
