#!/bin/sh
# Starts the app as a user would, on Robolectric against the stub backend (stubs/StartApp.kt):
# prints the startup health check's log line and the first screen's text, writes
# target/screens/start.png, then stops.   sh tools/start.sh [mvn args...]
set -eu
cd "$(dirname "$0")/.."
python3 tools/aar-jars.py "$@"
sh tools/build-res.sh > /dev/null
mvn -B -q -Dstyle.color=never "$@" test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:exec \
  -Dexec.executable=java -Dexec.classpathScope=test \
  -Dexec.args="-Drobolectric.usePreinstrumentedJars=false -Xmx3g -cp %classpath com.dradarex.stubs.StartApp"
