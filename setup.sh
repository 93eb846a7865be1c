#!/usr/bin/env bash
# Installs and starts MariaDB and PostgreSQL 15 on 127.0.0.1, then creates the databases that
# release.properties names, afresh on each run: audit, downloader and downloader_test in MariaDB,
# dataset_release and the erapro stand-in (stubs/erapro.sql) in PostgreSQL. Run it as root.
set -euo pipefail
cd "$(dirname "$0")"

packages="mariadb-server postgresql-15 postgresql-15-orafce"
if ! dpkg -s $packages >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $packages
fi

# Debian's MariaDB binds to 127.0.0.1 already; PostgreSQL is told to.
echo "listen_addresses = '127.0.0.1'" > /etc/postgresql/15/main/conf.d/listen.conf
service mariadb restart
pg_ctlcluster 15 main restart

mariadb <<'SQL'
DROP DATABASE IF EXISTS audit;
DROP DATABASE IF EXISTS downloader;
DROP DATABASE IF EXISTS downloader_test;
CREATE DATABASE audit;
CREATE DATABASE downloader;
CREATE DATABASE downloader_test;
CREATE USER IF NOT EXISTS 'release'@'127.0.0.1' IDENTIFIED BY 'release';
CREATE USER IF NOT EXISTS 'release'@'localhost' IDENTIFIED BY 'release';
GRANT ALL ON audit.* TO 'release'@'127.0.0.1', 'release'@'localhost';
GRANT ALL ON downloader.* TO 'release'@'127.0.0.1', 'release'@'localhost';
GRANT ALL ON downloader_test.* TO 'release'@'127.0.0.1', 'release'@'localhost';
SQL
mariadb audit < sql/audit.sql
mariadb audit < stubs/audit_sample.sql
mariadb downloader < sql/downloader.sql
mariadb downloader_test < sql/downloader.sql

psql() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
psql <<'SQL'
DROP DATABASE IF EXISTS dataset_release;
DROP DATABASE IF EXISTS erapro;
DROP ROLE IF EXISTS release;
CREATE ROLE release LOGIN PASSWORD 'release';
CREATE DATABASE dataset_release OWNER release;
CREATE DATABASE erapro;
SQL
psql -d dataset_release -c 'CREATE SCHEMA dataset_release AUTHORIZATION release'
psql -d erapro < stubs/erapro.sql
echo "Databases ready"
