#!/usr/bin/env bash
# Starts the app: the stand-in server and WovanApp + MainActivity under Robolectric (the app's host
# here), then writes what the screen shows to app/target/app-start/screen.png and screen.txt.
set -euo pipefail
cd "$(dirname "$0")"
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx8g}"
mvn -B -ntp -q verify -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "screen: app/target/app-start/screen.png and screen.txt"
