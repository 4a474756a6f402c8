#!/usr/bin/env bash
# Makes the stand-in platform's self-signed certificate (both platform host names) and a trust
# store holding it, for the JVM that runs the app. Nothing here is committed; it is made once per
# build directory. Usage: certificate.sh <dir>
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=platform.example -ext SAN=dns:platform.example,dns:platform.acme.example \
  -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass standin -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass standin
