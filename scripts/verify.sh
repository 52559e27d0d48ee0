#!/usr/bin/env bash
# Builds every module and runs every test: picks a JDK 21+, starts the test PostgreSQL, runs mvn -B verify.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/jdk.sh
bash scripts/postgres.sh
port=${DBEXEC_PG_PORT:-55432}
export DBEXEC_TEST_JDBC_URL=${DBEXEC_TEST_JDBC_URL:-jdbc:postgresql://127.0.0.1:$port/dbexec?user=postgres}
export DBEXEC_TEST_ORACLE_JDBC_URL=${DBEXEC_TEST_ORACLE_JDBC_URL:-jdbc:postgresql://127.0.0.1:$port/hr?user=postgres&escapeSyntaxCallMode=callIfNoReturn}
mvn -B verify
