#!/usr/bin/env bash
# Stops the stand-in server (StandinServer.java) that start.sh started, by the pid in target/standin/server.pid.
here=$(cd "$(dirname "$0")" && pwd)
pidfile=$(cd "$here/../.." && pwd)/target/standin/server.pid
[ -f "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
if [ -n "$pid" ] && grep -q StandinServer "/proc/$pid/cmdline" 2>/dev/null; then
	kill "$pid"
	for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
	kill -9 "$pid" 2>/dev/null || true
fi
rm -f "$pidfile"
