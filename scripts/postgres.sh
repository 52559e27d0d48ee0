#!/usr/bin/env bash
# Starts the PostgreSQL server that the tests and the example use: installs Debian's postgresql when no
# server binary is found, (re)creates a cluster in a data folder of its own, runs it as the postgres user
# on 127.0.0.1, and loads scripts/test-routines.sql and the Oracle stand-in stubs/oracle-standin.sql.
# Port and folder: DBEXEC_PG_PORT (55432) and DBEXEC_PG_DIR (/tmp/dbexec-pg-PORT).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
port=${DBEXEC_PG_PORT:-55432}
dir=${DBEXEC_PG_DIR:-/tmp/dbexec-pg-$port}

pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
bin=$(pgbin)
if [ -z "$bin" ] || [ ! -x "$bin/postgres" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  bin=$(pgbin)
fi

# The server refuses to run as root.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ -f "$dir/postmaster.pid" ]; then as_pg "$bin/pg_ctl" -D "$dir" -m fast -w stop >/dev/null || true; fi
rm -rf "$dir"
mkdir -p "$dir"
[ "$(id -u)" = 0 ] && chown postgres: "$dir"
as_pg "$bin/initdb" -D "$dir" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
as_pg "$bin/pg_ctl" -D "$dir" -l "$dir/server.log" -w \
  -o "-p $port -k $dir -c listen_addresses=127.0.0.1" start >/dev/null

psql() { "$bin/psql" -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U postgres "$@"; }
psql -d postgres -c 'CREATE DATABASE dbexec'
psql -d dbexec -f "$root/scripts/test-routines.sql"
psql -d postgres -f "$root/stubs/oracle-standin.sql"
echo "PostgreSQL is up on 127.0.0.1:$port (databases dbexec and hr)"
