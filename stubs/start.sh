#!/bin/bash
# Starts the stand-in server (stubs/server/StandInServer.java) in the background on 127.0.0.1:80 and
# :443, serving DATAFILE; log in stubs/standin.log, pid in stubs/standin.pid. Returns when both answer.
set -e
[ $# -eq 1 ] && [ -f "$1" ] || { echo "usage: stubs/start.sh DATAFILE" >&2; exit 2; }
data="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")/.."
bash stubs/stop.sh
nohup java stubs/server/StandInServer.java "$data" > stubs/standin.log 2>&1 &
echo $! > stubs/standin.pid
for i in $(seq 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  kill -0 "$(cat stubs/standin.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "stand-in server did not start:" >&2; cat stubs/standin.log >&2; exit 1
