#!/usr/bin/env bash
# The start: runs the stand-ins (DNS configuration and API server) when they are not running, then
# launches the app in Robolectric (src/start/java/com/landaza/generic/AppStart.java).
# Usage: bash stubs/start.sh [-Dstart.login=username:password] [-Dstart.tab=news|ce|orders|account]
set -e
cd "$(dirname "$0")/.."
bash stubs/start-dns.sh stubs/dns.conf
if ! pgrep -f "stubs/api_server.py --port 8080" >/dev/null; then
    nohup python3 stubs/api_server.py --port 8080 >/tmp/api-server.log 2>&1 &
    sleep 1
fi
mvn -B -q test -Ddns.server=127.0.0.1:5335 -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
