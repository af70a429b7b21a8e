#!/bin/sh
# Creates socialDB (and socialDB_test, which the tests use) with the user 'social' of
# configs/application.properties, and loads the schema into both. MariaDB must be running; run it as root.
set -e
cd "$(dirname "$0")"
mysql -u root -e "CREATE USER IF NOT EXISTS 'social'@'localhost' IDENTIFIED BY 'social'"
for db in socialDB socialDB_test; do
	mysql -u root -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'social'@'localhost'"
	mysql -u root "$db" < schema.sql
done
