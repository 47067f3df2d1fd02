#!/bin/sh
# Starts an example application (example, the default, or example12) under the stand-in host agent
# with the plug-in. The example's compiled classes are the host's class directory.
# Settings: PORT (8080), WEBAPP (its src/main/webapp), CLASSES (its target/classes).
# Further arguments are JVM options, e.g. -Drebel.mojarra.annotation_scan=true or -Drebel.log=debug.
cd "$(dirname "$0")/${1:-example}" || exit 1
[ $# -gt 0 ] && shift
exec java -javaagent:../stubs/target/host-stubs.jar=org.zeroturnaround.jrebel.mojarra.MojarraPlugin \
  -Drebel.dirs="${CLASSES:-target/classes}" -Dexample.port="${PORT:-8080}" "$@" \
  -cp "$(cat target/classpath.txt):${CLASSES:-target/classes}" example.Launcher "${WEBAPP:-src/main/webapp}"
