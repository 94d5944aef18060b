#!/usr/bin/env bash
# Builds the SDK and the example, starts the stub server (stubs/server) on a free 127.0.0.1 port,
# runs the example against it under Robolectric, prints what the server logged and the files it
# stored, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
java stubs/server/StubServer.java --port 0 --dir "$work/store" > "$work/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 150); do grep -q "listening on" "$work/server.log" && break; sleep 0.2; done
url=$(sed -n 's/.*listening on \(http[^ ]*\).*/\1/p' "$work/server.log" | head -n 1)
[ -n "$url" ] || { echo "the stub server did not start:"; cat "$work/server.log"; exit 1; }

if ! mvn -B -Pexample test -Dsdk.server.url.0="$url" > "$work/example.log" 2>&1; then
    tail -n 60 "$work/example.log"; exit 1
fi
grep '^example: ' "$work/example.log"
echo "== what the stub server logged"
cat "$work/server.log"
echo "== what it stored"
(cd "$work/store" && find . -type f | sort | while read -r f; do printf '%8s  %s\n' "$(wc -c < "$f")" "$f"; done)
for video in $(find "$work/store" -name 'video_data-*' | sort); do
    echo "$(basename "$(dirname "$video")"): $(LC_ALL=C grep -obUaP '\xff\xd8\xff' "$video" | wc -l) JPEG frames in $(basename "$video")"
done
