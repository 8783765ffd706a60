#!/usr/bin/env bash
# The start: builds the app, runs the stub API server (stubs/server) on this machine, then the launcher, which
# plays the Android host under Robolectric. Usage: ./start.sh [port] [-Dlaunch.clicks=...] [-Dlaunch.token=...]
set -euo pipefail
cd "$(dirname "$0")"
port=8443
if [ $# -gt 0 ] && [[ $1 != -* ]]; then port=$1; shift; fi
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/test-classpath.txt)" -Dstub.keystore=target/stub-server.jks \
  stubserver.ApiServer "$port" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
# Robolectric draws real pixels (native graphics) only where its native library exists: Linux on x86-64
graphics=LEGACY; [ "$(uname -m)" = x86_64 ] && graphics=NATIVE
mvn -q -B surefire:test -Dtest=Launch -Dlaunch.port="$port" -Drobolectric.graphicsMode=$graphics "$@"
