#!/usr/bin/env bash
# Builds the modules and starts the launcher on the given app configs (default: every examples/*.xml).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(ls -d */target/classes | paste -sd: -):$(cat */target/classpath.txt | tr ':' '\n' | sort -u | paste -sd: -)
if [ $# -eq 0 ]; then set -- examples/*.xml; fi
exec java -Danypoint.platform.ch_instance_metadata_url=http://127.0.0.1:9/latest/meta-data/instance-id -cp "$CP" org.mule.module.launcher.Launcher "$@"
