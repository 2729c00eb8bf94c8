#!/usr/bin/env bash
# Starts the DNS configuration stand-in (Debian's dnsmasq) with the given config file, unless its
# port is already served. Usage: bash stubs/start-dns.sh stubs/dns.conf
set -e
port=$(sed -n 's/^port=//p' "$1")
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    dnsmasq --conf-file="$(realpath "$1")" --pid-file= --user=root
fi
