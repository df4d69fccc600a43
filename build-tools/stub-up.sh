#!/usr/bin/env bash
# Starts the stub server (stubs/server) in the background unless it already listens on 127.0.0.1:443,
# and waits until it has written its hosts file and trust store (the test JVM's settings).
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN="$ROOT/stubs/server/run"
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && [ -f "$RUN/ready" ]; then exit 0; fi
# Another checkout's server holds the port with its own certificate: stop it.
pkill -f "stubs/server/server.py" 2>/dev/null && sleep 1 || true
mkdir -p "$RUN"; rm -f "$RUN/ready"
nohup python3 "$ROOT/stubs/server/server.py" --state-dir "$RUN" >"$RUN/server.log" 2>&1 &
for _ in $(seq 1 100); do
  [ -f "$RUN/ready" ] && exit 0
  sleep 0.2
done
echo "stub server did not start:"; cat "$RUN/server.log"; exit 1
