#!/bin/bash
# Installs (Debian's mariadb-server) and starts MariaDB when it is not running, and makes the
# user and databases that the tests (one a module) and the server use: loom/loom on localhost.
set -e
if ! command -v mysqld >/dev/null 2>&1 && ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS loom CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS loom_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS loom_test_dashboard CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS loom_test_rest CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS loom_test_web CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'loom'@'localhost' IDENTIFIED BY 'loom';
CREATE USER IF NOT EXISTS 'loom'@'127.0.0.1' IDENTIFIED BY 'loom';
GRANT ALL ON *.* TO 'loom'@'localhost';
GRANT ALL ON *.* TO 'loom'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
