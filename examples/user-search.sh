#!/bin/sh
# Runs UserSearchExample against the stand-in server (stubs/), which must be running:
#   examples/user-search.sh TOKEN NAME [OFFSET]
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" -Djdk.net.hosts.file=stubs/hosts \
	-Djavax.net.ssl.trustStore=stubs/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	examples/UserSearchExample.java "$@"
