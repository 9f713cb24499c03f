#!/bin/bash
# Makes the self-signed certificate of the stand-in server (OUTDIR/stub.p12) for every host in ./hosts.
set -e
ks="$1/stub.p12"
[ -f "$ks" ] && exit 0
mkdir -p "$1"
san=$(awk '!/^#/ && NF > 1 {print "dns:" $2}' "$(dirname "$0")/hosts" | paste -sd, -)
keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass stubstub -keypass stubstub -alias stub \
  -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stub server" -ext "SAN=$san,ip:127.0.0.1"
