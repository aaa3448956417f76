#!/usr/bin/env bash
# Starts the site connection manager against the upstream stand-in (stubs/upstream), in this folder,
# which holds config/scm.ini, images/ and netmon/. Headless by default; with --window the status
# window opens under Xvfb. The stand-in and its network namespace are removed when the program ends.
# Needs root (the stand-in's network namespace).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
mkdir -p logs
stubs/upstream/run.sh up
trap 'stubs/upstream/run.sh down' EXIT
cp="target/classes:$(cat target/cp.txt)"
if [ "${1:-}" = "--window" ]; then
    xvfb-run -a java -cp "$cp" com.pelrivo.regional.conmgr.SiteConnectionManager
else
    java -DLinuxServer -cp "$cp" com.pelrivo.regional.conmgr.SiteConnectionManager
fi
