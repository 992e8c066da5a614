#!/usr/bin/env bash
# Builds the modules and starts the launcher on the given app configs (default: every examples/*.xml).
# With -m CLASS it starts that main class instead, e.g. a replacement service:
#   ./start.sh -m replacement.tokens.TokenService 8090
# Runs stay on this machine: the settings below point the modules' outside addresses at 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(ls -d */target/classes | paste -sd: -):$(cat */target/classpath.txt | tr ':' '\n' | sort -u | paste -sd: -)
MAIN=org.mule.module.launcher.Launcher
if [ "${1:-}" = "-m" ]; then MAIN=$2; shift 2; elif [ $# -eq 0 ]; then set -- examples/*.xml; fi
P=http://127.0.0.1:8092
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED \
  -Danypoint.platform.ch_instance_metadata_url=http://127.0.0.1:9/latest/meta-data/instance-id \
  -Danypoint.platform.platform_base_uri=$P/apiplatform -Danypoint.platform.coreservice_base_uri=$P/accounts \
  -Danypoint.platform.contracts_base_uri=$P/apigateway/ccs -Danypoint.platform.analytics_base_uri=$P/analytics \
  -Danypoint.platform.client_id=gateway -Danypoint.platform.client_secret=gateway-secret \
  ${JAVA_OPTS:-} -cp "$CP" "$MAIN" "$@"
