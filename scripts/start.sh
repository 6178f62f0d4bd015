#!/usr/bin/env bash
# Starts the app in its host, Robolectric, with the stand-in audio host (stubs/audio-host) served
# beside it on the port that the players' track uris name.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 18765 --bind 127.0.0.1 --directory stubs/audio-host >/dev/null 2>&1 &
host=$!
trap 'kill $host' EXIT
mvn -B -q test -Dtest=StartApp
