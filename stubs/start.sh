#!/usr/bin/env bash
# Brings up what the service and its tests need on this machine: the real PostgreSQL (Debian's
# package; database and role "validator") and stubs/server.py, the stand-in for OAI-PMH
# repositories, Crossref and DataCite on 127.0.0.1:8089. Safe to run again.
set -e
here=$(cd "$(dirname "$0")" && pwd)

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
pg_lsclusters -h | while read -r version cluster port status rest; do
    [ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
done
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(as_postgres "SELECT 1 FROM pg_roles WHERE rolname='validator'")" = 1 ] \
    || as_postgres "CREATE ROLE validator LOGIN PASSWORD 'validator'"
[ "$(as_postgres "SELECT 1 FROM pg_database WHERE datname='validator'")" = 1 ] \
    || as_postgres "CREATE DATABASE validator OWNER validator"

if ! (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; then
    nohup python3 "$here/server.py" >/tmp/validator-stub.log 2>&1 &
    for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null && break; sleep 0.2; done
fi
