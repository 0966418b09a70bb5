#!/usr/bin/env bash
# Starts all stand-ins in stubs/standin (JDK only): compiles them to a temporary directory and runs
# standin.StandIns with the options given, e.g.
#   bash stubs/start.sh --llm-port 8089 --server-port 8090 --mcp-port 8091
set -euo pipefail
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
javac -d "$out" "$(dirname "$0")"/standin/*.java
java -cp "$out" standin.StandIns "$@"
