#!/usr/bin/env bash
# Builds the suites (when needed) and starts one MIDlet in the emulator window:
#   bash start.sh D        (D, E, L, M, N, O, S, T or KeyTest)
# Extra JVM options, such as -Dsiemens.files=DIR for D's file system, go in JAVA_OPTS.
set -e
cd "$(dirname "$0")"
suite=${1:?usage: bash start.sh D|E|L|M|N|O|S|T|KeyTest}
mvn -q package -DskipTests
exec java $JAVA_OPTS -cp "$(cat target/classpath.txt):target/reader-stubs.jar" \
  org.microemu.app.Main --appclassloader relaxed "target/reader-$suite.jar"
