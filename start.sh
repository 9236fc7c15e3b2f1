#!/bin/bash
# Starts the gateway and trial site stand-in (./start.sh gateway) or the app on its Robolectric
# host (./start.sh app), both with the settings from pom.xml that point the app at this machine;
# further arguments are JVM options, such as -Dbrimeza.device=phone-2 for the app.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
settings=$(sed -n 's#.*<gateway>\(.*\)</gateway>.*#\1#p' pom.xml)
case "$1" in
  gateway) main=site.brimeza.host.GatewayKt ;;
  app) main=site.brimeza.host.LauncherKt ;;
  *) echo "usage: $0 gateway|app [-Dname=value ...]" >&2; exit 2 ;;
esac
shift
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false $settings "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" $main
