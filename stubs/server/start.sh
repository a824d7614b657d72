#!/usr/bin/env bash
# Starts the stand-in server (StandinServer.java: stands in for the app's backend stats-host.example, the feed files
# on feed-server.example:8080 / feed-host.example / feeds.example, iTunes, YouTube gdata and the podcast feeds and
# media on media.example) in the background on 127.0.0.1:80, 8080 and 443 (needs root), and waits until it answers.
# Writes target/standin/truststore.jks (password changeit), server.log and server.pid. Stops an earlier one first.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(cd "$here/../.." && pwd)/target/standin
mkdir -p "$out"
bash "$here/stop.sh" >/dev/null 2>&1 || true
cd "$here"
nohup java StandinServer.java "$out/truststore.jks" "$here/data" >"$out/server.log" 2>&1 &
pid=$!
echo "$pid" >"$out/server.pid"
for _ in $(seq 1 120); do
	if ! kill -0 "$pid" 2>/dev/null; then
		echo "stand-in server failed to start:" >&2
		tail -20 "$out/server.log" >&2
		exit 1
	fi
	if grep -q '^STANDIN READY' "$out/server.log" \
		&& (exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /lists/list_country.xml HTTP/1.0\r\nHost: feed-host.example\r\n\r\n' >&3 && grep -q '<code>' <&3) 2>/dev/null; then
		echo "stand-in server up (pid $pid, log $out/server.log)"
		exit 0
	fi
	sleep 0.5
done
echo "stand-in server did not answer in 60 s; see $out/server.log" >&2
exit 1
