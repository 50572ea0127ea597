#!/bin/sh
# Stands in for the real certificate authority: makes a throw-away CA, the broker's leaf
# (SAN DNS:mqtt-broker.example), ONE loopback leaf (SAN IP ::1, 127.0.0.1) for the backend and the
# robots' TLS ports (served with the CA as run/loopback-chain.pem), the PKCS12 trust store
# (password changeit), the hosts file for -Djdk.net.hosts.file and PINS.txt. Overwrites them.
set -eu
cd "$(dirname "$0")"
key() { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1.key.pem"; }
key ca
openssl req -x509 -new -key ca.key.pem -out ca.pem -days 3650 -subj "/CN=Stand-in CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
leaf() { # name, CN, SAN
  key "$1"
  openssl req -x509 -new -key "$1.key.pem" -CA ca.pem -CAkey ca.key.pem -out "$1.pem" -days 3650 \
    -subj "/CN=$2" -addext "subjectAltName=$3" -addext "basicConstraints=CA:FALSE" \
    -addext "keyUsage=digitalSignature" -addext "extendedKeyUsage=serverAuth"
}
leaf broker mqtt-broker.example DNS:mqtt-broker.example
leaf loopback loopback "IP:::1,IP:127.0.0.1"
chmod 644 ./*.key.pem # mosquitto started as root reads its key as user mosquitto
rm -f truststore.p12
keytool -importcert -noprompt -alias stand-in-ca -file ca.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass changeit
printf '127.0.0.1 mqtt-broker.example\n127.0.0.1 localhost\n::1 localhost6\n' > hosts
# BackendClient's pin: sha256 of the DER SubjectPublicKeyInfo; PinnedTrustManager's: of the leaf's DER
spki=$(openssl x509 -in loopback.pem -pubkey -noout | openssl pkey -pubin -outform DER |
  openssl dgst -sha256 -binary | openssl base64 -A)
cert=$(openssl x509 -in loopback.pem -outform DER | openssl dgst -sha256 -r | cut -d' ' -f1)
printf 'backend SPKI pin: sha256/%s\nrobot certificate SHA-256: %s\n' "$spki" "$cert" | tee PINS.txt
