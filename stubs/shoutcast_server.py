#!/usr/bin/env python3
"""Stand-in for a SHOUTcast (v1) stream server, the outside server that the app's live-stream
tracks point at. It streams one audio file (MP3 or WAV), looped, at its bitrate to every client
that connects, and answers GET /7.html with its real state:
current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, title.

Usage: python3 stubs/shoutcast_server.py PORT FILE [TITLE]
TITLE defaults to the file's name without its extension.
"""
import os
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_LISTENERS = 32
# MPEG-1 Layer III bitrates in kbit/s, by the header's 4-bit index.
MP3_BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0]


def bitrate_of(data):
    """The file's bitrate in kbit/s, from its first MPEG frame header or its WAV header."""
    if data[:4] == b"RIFF" and data[8:12] == b"WAVE":
        byte_rate = struct.unpack("<I", data[28:32])[0]
        return byte_rate * 8 // 1000
    start = 0
    if data[:3] == b"ID3":
        size = data[6:10]
        start = 10 + (size[0] << 21 | size[1] << 14 | size[2] << 7 | size[3])
    for i in range(start, len(data) - 3):
        if data[i] == 0xFF and data[i + 1] & 0xFE == 0xFA:
            kbps = MP3_BITRATES[data[i + 2] >> 4]
            if kbps:
                return kbps
    raise SystemExit("no MP3 frame or WAV header in the file")


class Station:
    def __init__(self, data, title):
        self.title = title
        self.bitrate = bitrate_of(data)
        self.header = b""
        self.data = data
        if data[:4] == b"RIFF":
            # A WAV stream: one header that announces endless sound, then the samples, looped.
            start = data.index(b"data", 12) + 8
            self.header = data[:4] + b"\xff\xff\xff\xff" + data[8:start - 4] + b"\xff\xff\xff\x7f"
            self.data = data[start:]
        self.lock = threading.Lock()
        self.listeners = []
        self.peak = 0

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= MAX_LISTENERS:
                return False
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status_line(self):
        with self.lock:
            current = len(self.listeners)
            unique = len(set(self.listeners))
            return "%d,1,%d,%d,%d,%d,%s" % (current, self.peak, MAX_LISTENERS, unique,
                                            self.bitrate, self.title)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        station = self.server.station
        if self.path.split("?")[0] == "/7.html":
            body = ("<html><body>%s</body></html>" % station.status_line()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        address = self.client_address[0]
        if not station.join(address):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav" if station.header else "audio/mpeg")
            self.send_header("icy-name", station.title)
            self.send_header("icy-br", str(station.bitrate))
            self.end_headers()
            self.wfile.write(station.header)
            chunk = max(1, station.bitrate * 1000 // 8 // 4)  # a quarter second
            position = 0
            while True:
                piece = station.data[position:position + chunk]
                position += len(piece)
                if position >= len(station.data):
                    position = 0
                self.wfile.write(piece)
                self.wfile.flush()
                time.sleep(0.25 * len(piece) / chunk)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(address)

    def log_message(self, format, *args):
        pass


def main():
    if len(sys.argv) < 3:
        raise SystemExit(__doc__)
    port, path = int(sys.argv[1]), sys.argv[2]
    with open(path, "rb") as f:
        data = f.read()
    title = sys.argv[3] if len(sys.argv) > 3 else os.path.splitext(os.path.basename(path))[0]
    server = ThreadingHTTPServer(("", port), Handler)
    server.daemon_threads = True
    server.station = Station(data, title)
    print("streaming %s at %d kbit/s on port %d" % (path, server.station.bitrate, port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
