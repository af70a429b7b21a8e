#!/bin/bash
# Stops the stand-in server that stubs/start.sh started (the pid in stubs/standin.pid), if it still runs.
cd "$(dirname "$0")/.."
pid=$(cat stubs/standin.pid 2>/dev/null) || exit 0
if grep -qs StandInServer "/proc/$pid/cmdline"; then
  kill "$pid"; for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
fi
rm -f stubs/standin.pid
