#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout, installing what is missing first.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi

mvn -B test
