#!/usr/bin/env bash
# Builds the project, starts the stand-ins of the outside servers (stubs/), then the APT server
# (APTServerImpl.main) in the working folder target/work, where ./run_percy is the Percy stand-in.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="$PWD/target/classes:$PWD/target/test-classes:$(cat target/classpath.txt)"
WORK="$PWD/target/work"
mkdir -p "$WORK"
rm -f "$WORK/server-options.txt"
java -cp "$CP" stubs.StandIns "$WORK" > "$WORK/stand-ins.log" 2>&1 &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT
until [ -s "$WORK/server-options.txt" ]; do
  kill -0 $STANDINS 2>/dev/null || { cat "$WORK/stand-ins.log"; exit 1; }
  sleep 0.5
done
cd "$WORK"
# shellcheck disable=SC2046
java -cp "$CP" $(cat server-options.txt) edu.belsavel.apt.APTServerImpl
