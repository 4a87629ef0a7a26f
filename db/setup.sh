#!/bin/sh
# Installs and starts MariaDB (as root) and creates the database and user that conf/config.properties names.
set -e
dpkg -s mariadb-server >/dev/null 2>&1 || { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; }
service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS astra; CREATE USER IF NOT EXISTS 'astra'@'localhost' IDENTIFIED BY 'astra'; GRANT ALL ON astra.* TO 'astra'@'localhost';"
