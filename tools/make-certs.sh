#!/usr/bin/env bash
# Remakes the TLS material for the stand-in hosts on this machine (openssl + keytool):
# one small CA signs the server certificate (SAN localhost, 127.0.0.1; used by the HTTPS
# stand-in and the MQTT broker) and the client certificate the app presents.
#   src/main/assets: server.crt (what HttpsUtils trusts), client_a.bks (BKS, HttpsUtils' client key),
#                    ca.crt, client_a.crt, client_a.key (traditional RSA PEM; MqttManager)
#   stubs/hosts/server.p12: the server key with its chain, plus the CA as a trusted entry
#                    (trust anchor for client certificates), PKCS12, password "standin"
set -euo pipefail
cd "$(dirname "$0")/.."
A=src/main/assets
S=stubs/hosts
BCPROV=${BCPROV:-$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar}
PW='<keystore-password>'   # the app's own placeholder, as HttpsUtils opens client_a.bks
SPW=standin
DAYS=7300
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT
mkdir -p "$A" "$S"

sign() { # csr, ext file, out
	openssl x509 -req -in "$1" -CA "$A/ca.crt" -CAkey "$T/ca.key" -set_serial "0x$(openssl rand -hex 8)" \
		-days $DAYS -sha256 -extfile "$2" -out "$3"
}

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $DAYS -subj "/CN=Stand-in CA" \
	-addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
	-keyout "$T/ca.key" -out "$A/ca.crt"

openssl req -new -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout "$T/server.key" -out "$T/server.csr"
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1\n' > "$T/server.ext"
sign "$T/server.csr" "$T/server.ext" "$A/server.crt"

openssl genrsa -traditional -out "$A/client_a.key" 2048
openssl req -new -key "$A/client_a.key" -subj "/CN=client_a" -out "$T/client.csr"
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=clientAuth\n' > "$T/client.ext"
sign "$T/client.csr" "$T/client.ext" "$A/client_a.crt"

# client_a.bks: the client key and its chain, store and key password $PW
openssl pkcs12 -export -name client_a -in "$A/client_a.crt" -inkey "$A/client_a.key" -certfile "$A/ca.crt" \
	-passout "pass:$PW" -out "$T/client.p12"
rm -f "$A/client_a.bks"
keytool -importkeystore -noprompt -srckeystore "$T/client.p12" -srcstoretype PKCS12 -srcstorepass "$PW" \
	-destkeystore "$A/client_a.bks" -deststoretype BKS -deststorepass "$PW" -destkeypass "$PW" \
	-providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV"

# stubs/hosts/server.p12: server key + chain, and the CA that client certificates must chain to
openssl pkcs12 -export -name server -in "$A/server.crt" -inkey "$T/server.key" -certfile "$A/ca.crt" \
	-passout "pass:$SPW" -out "$T/server.p12"
rm -f "$S/server.p12"
keytool -importkeystore -noprompt -srckeystore "$T/server.p12" -srcstoretype PKCS12 -srcstorepass "$SPW" \
	-destkeystore "$S/server.p12" -deststoretype PKCS12 -deststorepass "$SPW"
keytool -importcert -noprompt -alias ca -file "$A/ca.crt" -keystore "$S/server.p12" -storetype PKCS12 -storepass "$SPW"
