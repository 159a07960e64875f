#!/usr/bin/env python3
"""Stand-in for the SDK's API server (see README): plain HTTP on 127.0.0.1, Python 3 standard library.

    python3 stubs/api_server.py stubs/api_data.json 8000

GET .../2.0/beacons/ and .../2.0/rules/ answer the data file's beacons or rules of the requested
organization (?organization=<id>, or ALL) in one page. POST .../1.0/eventlogger/ (analytics) and POST
to any other path (the webhooks) are kept and printed as one line each. A request whose
"Authorization: Token <token>" is not one of the data file's tokens gets 401. "{server}" in the data
file stands for this server's own address.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def main():
    data_file, port = sys.argv[1], int(sys.argv[2])
    with open(data_file) as f:
        data = json.loads(f.read().replace("{server}", "http://127.0.0.1:%d" % port))
    kept = []

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            payload = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def authorized(self):
            token = self.headers.get("Authorization", "").replace("Token ", "", 1)
            if token in data["tokens"]:
                return True
            self.answer(401, {"detail": "Invalid token."})
            return False

        def do_GET(self):
            if not self.authorized():
                return
            url = urlparse(self.path)
            kind = next((k for k in ("beacons", "rules") if url.path.endswith("/2.0/%s/" % k)), None)
            if kind is None:
                self.answer(404, {"detail": "Not found."})
                return
            org = parse_qs(url.query).get("organization", ["ALL"])[0]
            results = [item for item in data[kind] if org == "ALL" or str(item["organization"]) == org]
            self.answer(200, {"count": len(results), "next": None, "results": results})

        def do_POST(self):
            if not self.authorized():
                return
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
            kept.append((self.path, body))
            print("POST %s %s" % (self.path, body), flush=True)
            self.answer(200, {"status": "received"})

        def log_message(self, format, *args):
            pass

    print("API stand-in on http://127.0.0.1:%d/api/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
