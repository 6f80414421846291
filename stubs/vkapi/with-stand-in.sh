#!/usr/bin/env bash
# Runs a command with the VK API stand-in (VkApiServer.java) up as api.vk.com on 127.0.0.1:443,
# and stops it afterwards. It makes the stand-in's keystore, a truststore holding its certificate
# and a hosts file in target/, which the test JVM reads (see surefire's argLine in pom.xml).
set -eu
cd "$(dirname "$0")/../.."
mkdir -p target
if [ ! -f target/vk-stand-in.p12 ]; then
    keytool -genkeypair -alias api.vk.com -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=api.vk.com -ext SAN=dns:api.vk.com -storetype PKCS12 \
        -keystore target/vk-stand-in.p12 -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias api.vk.com -keystore target/vk-stand-in.p12 -storepass changeit \
        -file target/vk-stand-in.crt
    keytool -importcert -noprompt -alias api.vk.com -file target/vk-stand-in.crt \
        -keystore target/vk-trust.jks -storetype JKS -storepass changeit
fi
printf '127.0.0.1 api.vk.com\n127.0.0.1 localhost\n' > target/hosts
java stubs/vkapi/VkApiServer.java stubs/vkapi/catalogue.tsv target/vk-stand-in.p12 changeit &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do
    kill -0 $server
    sleep 0.2
done
"$@"
