#!/bin/sh
# Build step: the hosts file that points the services' hosts (stubs/hosts.txt) at the server stand-in,
# and the stand-in's certificate for those hosts, with a trust store that holds it.
set -e
dir=$1; ip=$2; here=$(dirname "$0")
mkdir -p "$dir"
hosts=$(grep -v '^#' "$here/hosts.txt" | tr -s ' \n' ' ')
{ echo "$ip localhost"; for h in $hosts; do echo "$ip $h"; done; } > "$dir/hosts"
[ -f "$dir/truststore.jks" ] && [ "$dir/truststore.jks" -nt "$here/hosts.txt" ] && exit 0
rm -f "$dir/keystore.jks" "$dir/truststore.jks" "$dir/stub.cer"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)dns:localhost
keytool -genkeypair -keystore "$dir/keystore.jks" -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" >/dev/null 2>&1
keytool -exportcert -keystore "$dir/keystore.jks" -storepass changeit -alias stub -file "$dir/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$dir/truststore.jks" -storepass changeit -alias stub -file "$dir/stub.cer" >/dev/null 2>&1
