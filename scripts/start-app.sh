#!/usr/bin/env bash
# Starts the backend's stand-in, then the app under Robolectric (its host here): MainActivity's first
# screen is saved to target/birdy-start.png and its texts are printed.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start.sh
mvn -q -B test-compile exec:exec@start-app
