#!/usr/bin/env python3
"""A plain stand-in for the SDK's ad server, which can't be had here; not the real service.

Python 3 standard library only. It serves the placements of a JSON file (stubs/placements.json
unless another is named) on port 8080 unless --port says otherwise:
  GET  /tag?placement_id=P...  200 {"result": TAG} for a known placement, 404 otherwise;
                               rtb.url is this server's own /rtb address, from the Host header
  GET  /rtb?placement_id=P...  200 with the placement's RTB HTML, or <!-- NoAd --> without one
  POST /log    a JSON array    200, printing each record; 400 when the body is not that
  POST /click  a JSON object   200, printing it; 400 when the body is not that
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NO_AD = "<!-- NoAd -->"


class Handler(BaseHTTPRequestHandler):
    placements = {}

    def answer(self, code, body=b"", content_type="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def placement(self):
        query = parse_qs(urlsplit(self.path).query)
        return self.placements.get(query.get("placement_id", [""])[0])

    def do_GET(self):
        path = urlsplit(self.path).path
        placement = self.placement()
        if placement is None or path not in ("/tag", "/rtb"):
            self.answer(404)
        elif path == "/tag":
            tag = dict(placement["tag"])
            tag["rtb"] = dict(tag["rtb"], url="http://%s/rtb" % self.headers["Host"])
            self.answer(200, json.dumps({"result": tag}).encode())
        else:
            self.answer(200, placement.get("rtb_html", NO_AD).encode(), "text/html")

    def do_POST(self):
        path = urlsplit(self.path).path
        kind = {"/log": list, "/click": dict}.get(path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            records = json.loads(body)
        except ValueError:
            records = None
        if kind is None:
            self.answer(404)
        elif not isinstance(records, kind):
            self.answer(400)
        else:
            for record in records if kind is list else [records]:
                print(path.strip("/"), json.dumps(record), flush=True)
            self.answer(200)


def main():
    parser = argparse.ArgumentParser(description="Stand-in ad server for the SDK")
    parser.add_argument("placements", nargs="?",
                        default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                             "placements.json"))
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    with open(args.placements, encoding="utf-8") as f:
        Handler.placements = {str(p["tag"]["placement_id"]): p for p in json.load(f)}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in ad server on port %d, placements %s"
          % (args.port, ", ".join(sorted(Handler.placements))), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
