#!/usr/bin/env bash
# Starts (or with "stop", stops) the Birdy backend stand-in, stubs/BackendStub.java, on 127.0.0.1:443.
# Makes its certificate with keytool on first use under stubs/.run/ (not committed): keystore.p12 for
# the server, truststore.p12 for the app's JVM. The log, with each request and each SMS code, is
# stubs/.run/stub.log.
set -euo pipefail
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$STUBS/.." && pwd)"
RUN="$STUBS/.run"
PASS=birdystub
PID_FILE="$RUN/stub.pid"

running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

if [ "${1:-}" = stop ]; then
    if running; then
        kill "$(cat "$PID_FILE")"
        for _ in $(seq 50); do running || break; sleep 0.2; done
        echo "Backend stand-in stopped"
    fi
    rm -f "$PID_FILE"
    exit 0
fi
if running; then echo "Backend stand-in already running (pid $(cat "$PID_FILE"))"; exit 0; fi

mkdir -p "$RUN"
if [ ! -f "$RUN/keystore.p12" ] || [ ! -f "$RUN/truststore.p12" ]; then
    rm -f "$RUN/keystore.p12" "$RUN/truststore.p12"
    keytool -genkeypair -alias birdy-stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=backend.example, O=Birdy backend stand-in" \
        -ext SAN=dns:backend.example,dns:backend-cn.example,dns:api-cn.service.example,dns:api.updates.example,dns:localhost,ip:127.0.0.1 \
        -keystore "$RUN/keystore.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
    keytool -exportcert -rfc -alias birdy-stub -keystore "$RUN/keystore.p12" -storepass "$PASS" -file "$RUN/stub.pem"
    keytool -importcert -noprompt -alias birdy-stub -file "$RUN/stub.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$PASS"
fi

nohup java "$STUBS/BackendStub.java" "$REPO" "$RUN/keystore.p12" "$PASS" >"$RUN/stub.log" 2>&1 &
echo $! >"$PID_FILE"
for _ in $(seq 120); do
    if ! running; then cat "$RUN/stub.log"; echo "Backend stand-in failed to start" >&2; exit 1; fi
    if grep -q "^Birdy backend stand-in on" "$RUN/stub.log"; then echo "Backend stand-in up (pid $(cat "$PID_FILE"), log $RUN/stub.log)"; exit 0; fi
    sleep 0.5
done
echo "Backend stand-in did not answer in time" >&2
exit 1
