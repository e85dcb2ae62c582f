#!/usr/bin/env bash
# The start (see README): starts the enrollment-server stand-in, runs the app under Robolectric
# through stubs/host's Launcher, then stops the server by its process id.
# Usage: bash stubs/start.sh [--rootpa=FILE|--rootpa=none] [--no-server]
set -eu
cd "$(dirname "$0")/.."
rootpa=stubs/rootpa.properties
server=yes
for arg in "$@"; do
  case "$arg" in
    --rootpa=*) rootpa="${arg#--rootpa=}" ;;
    --no-server) server=no ;;
    *) echo "usage: bash stubs/start.sh [--rootpa=FILE|--rootpa=none] [--no-server]" >&2; exit 2 ;;
  esac
done
if [ "$server" = yes ]; then
  java stubs/host/com/talnobex/ota/checker/host/EnrollmentServer.java stubs/enrollment &
  pid=$!
  trap 'kill "$pid"' EXIT
fi
mvn -q test-compile exec:exec -Drootpa="$rootpa"
