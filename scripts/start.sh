#!/usr/bin/env bash
# Starts the app under Robolectric and prints its launcher screen; optional argument: a playlist URL or file.
# Usage: bash scripts/start.sh [playlist]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dplaylist="${1:-}" 2>&1 \
    | grep -v '^\[Robolectric\] WARN'
