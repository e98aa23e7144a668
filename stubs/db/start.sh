#!/usr/bin/env bash
# Stand-in database server (the real server cannot be had here): an H2 TCP server.
# Creates the database NAME, owned by USER with PASSWORD, from catalog.sql beside this script and
# the SQL files given, then serves it on localhost until stopped; a database that it does not
# hold cannot be created from a client. Run `mvn package` first: H2 is taken from target/lib.
#
# Usage: stubs/db/start.sh [-port N] [-dir DIR] [-ssl KEYSTORE PASSWORD] NAME USER PASSWORD [FILE.sql ...]
#   -port  the port (default 1521)
#   -dir   where the database files are kept (default target/standin-db)
#   -ssl   serve over TLS with the server's key and certificate in a PKCS12 KEYSTORE
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=1521
dir=$here/../../target/standin-db
tls=()
while true; do
  case "$1" in
    -port) port=$2; shift 2 ;;
    -dir) dir=$2; shift 2 ;;
    -ssl) tls=(-Djavax.net.ssl.keyStore="$2" -Djavax.net.ssl.keyStorePassword="$3" -Djavax.net.ssl.keyStoreType=PKCS12)
          shift 3 ;;
    *) break ;;
  esac
done
[ $# -ge 3 ] || { sed -n '8,12p' "$0"; exit 1; }
name=$1 user=$2 password=$3
shift 3
h2=$(ls "$here"/../../target/lib/h2-*.jar)
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
rm -f "$dir/$name.mv.db"
for script in "$here/catalog.sql" "$@"; do
  java -cp "$h2" org.h2.tools.RunScript -url "jdbc:h2:$dir/$name" -user "$user" -password "$password" -script "$script"
done
echo "Serving database $name on localhost:$port"
exec java "${tls[@]}" -cp "$h2" org.h2.tools.Server -tcp -tcpPort "$port" ${tls:+-tcpSSL} -baseDir "$dir"
