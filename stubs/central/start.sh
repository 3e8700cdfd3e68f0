#!/usr/bin/env bash
# Starts the central stand-ins that the tests and runs use: "Central Modelo" on 127.0.0.2 and
# "Central Dois" on 127.0.0.3 (HTTP 80, TCP 5000; root for port 80), each logging every
# request and command to /tmp/melbevel-central/<address>.log. "start.sh stop" stops them.
dir=/tmp/melbevel-central
here=$(dirname "$0")
for pid in "$dir"/*.pid; do [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null; rm -f "$pid"; done
[ "${1:-}" = stop ] && exit 0
mkdir -p "$dir"
start() {
  rm -f "$dir/$1.log"
  python3 "$here/central.py" "$1" "$here/central.json" "$dir/$1.log" --name "$2" >"$dir/$1.out" 2>&1 &
  echo $! >"$dir/$1.pid"
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/$1/80") 2>/dev/null && return; sleep 0.2; done
  echo "central stand-in on $1 did not start" >&2; cat "$dir/$1.out" >&2; return 1
}
start 127.0.0.2 "Central Modelo"
start 127.0.0.3 "Central Dois"
