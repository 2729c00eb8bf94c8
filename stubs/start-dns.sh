#!/usr/bin/env bash
# Starts the DNS configuration stand-in (Debian's dnsmasq) with the given config file, unless one
# already runs with it. Usage: bash stubs/start-dns.sh stubs/dns.conf
set -e
conf=$(realpath "$1")
if ! pgrep -f "dnsmasq --conf-file=$conf" >/dev/null; then
    dnsmasq --conf-file="$conf" --pid-file= --user=root
fi
