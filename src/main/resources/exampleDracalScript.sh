#!/bin/sh
# Example reader for the Dracal agent. Every interval (-I, in milliseconds) it prints one line
# of comma-separated readings, one per channel given with -i (channel numbers separated by
# commas): the channel number plus a count that runs from 0 to 9 and over again. The other
# options of a sensor reader (-P unit, -s serial, -L log) are accepted and not used.
channels=""
interval=1000
while [ $# -gt 0 ]; do
    case "$1" in
        -i) channels="$2"; shift 2 ;;
        -I) interval="$2"; shift 2 ;;
        -P|-s|-L) shift 2 ;;
        *) shift ;;
    esac
done
n=0
while true; do
    line=""
    for c in $(echo "$channels" | tr ',' ' '); do
        line="$line${line:+,}$((c + n % 10)).0"
    done
    echo "$line"
    n=$((n + 1))
    sleep "$(echo "$interval" | awk '{print $1 / 1000}')"
done
