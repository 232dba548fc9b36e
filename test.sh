#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout, installing what is missing first.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi

# The stand-in server (stubs/server), on ports 80 and 9292, for the tests that talk to it.
if [ ! -d stubs/server/node_modules ]; then
    (cd stubs/server && npm ci --no-audit --no-fund)
fi
mkdir -p target
node stubs/server/server.js > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    sleep 0.2
done

mvn -B test
