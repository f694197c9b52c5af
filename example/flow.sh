#!/usr/bin/env bash
# Runs example/calls.txt through the example host against the API server stand-in on port 8080,
# filling in CLIENT_SIGNATURE and SMS_CODE from what the host and the server print.
set -u
cd "$(dirname "$0")/.." && mkdir -p target
await() { for i in $(seq 120); do grep -q "$1" "$2" && return; sleep 1; done; echo "no '$1' in $2" >&2; }
mvn -q compile exec:java -Dexec.mainClass=apiserver.ApiServer -Dexec.classpathScope=compile -Dexec.args=8080 > target/server.log &
server=$!; await listening target/server.log
rm -f target/calls.fifo; mkfifo target/calls.fifo
mvn -q test -Dtest=ExampleHost -Dcalls=target/calls.fifo > target/host.log &
host=$!; exec 3<> target/calls.fifo  # read-write, so this doesn't wait for the host to open it
while IFS= read -r line; do
    case "$line" in
        "#"*) continue ;;
        *CLIENT_SIGNATURE*) await client_signature target/host.log
            line=${line/CLIENT_SIGNATURE/$(grep -o '"client_signature":"[^"]*' target/host.log | cut -d'"' -f4 | tr -d '\\')} ;;
        *SMS_CODE*) await '^SMS to' target/server.log
            line=${line/SMS_CODE/$(sed -n 's/^SMS to 4790000000: //p' target/server.log | tail -1)} ;;
    esac
    echo "$line" >&3
done < example/calls.txt
exec 3>&-  # EOF: the host runs the rest and ends
wait $host; kill $server; cat target/host.log
