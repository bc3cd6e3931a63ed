#!/bin/sh
# served by the relay stand-in as a root update (linux)
echo update
