#!/usr/bin/env bash
# Starts a local MariaDB server on 127.0.0.1:3306 for the database callout and its test,
# with database "appdb" and user "app" (password "app"). Installs Debian's mariadb-server if needed.
set -e
cd "$(dirname "$0")"
answers() { (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; }
answers && exit 0
if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
data="$PWD/data"
if [ ! -d "$data/mysql" ]; then
    mariadb-install-db --no-defaults --user=root --datadir="$data" >/dev/null
fi
setsid mariadbd --no-defaults --user=root --datadir="$data" --socket="$data/mysqld.sock" --pid-file="$data/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 >"$data/mariadbd.log" 2>&1 </dev/null &
for i in $(seq 60); do answers && break; sleep 1; done
mariadb --socket="$data/mysqld.sock" -uroot <<'SQL'
DELETE FROM mysql.global_priv WHERE User = '';
FLUSH PRIVILEGES;
CREATE DATABASE IF NOT EXISTS appdb;
CREATE USER IF NOT EXISTS 'app'@'%' IDENTIFIED BY 'app';
GRANT ALL ON appdb.* TO 'app'@'%';
SQL
