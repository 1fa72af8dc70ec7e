#!/usr/bin/env bash
# Installs what a clean machine lacks (Debian's aapt and framework resources, unzip), builds and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mvn -B --no-transfer-progress test
