# Stand-in for the app's API server: serves the REST API of service/RestService.java under
# /api/ (with a token, but for the connection flag and sign-in), under /anonymous/ what a
# signed-out user calls (flag, sign-in, home page, info flashes, CE pages; no token needed),
# ticket PDFs under /tickets/ and small HTML pages under /pages/, all from a JSON data file.
# Usage: python3 stubs/api_server.py [--port 8080] [--data stubs/api-data.json]
# Listens on 127.0.0.1 only. The app's base URL is then http://127.0.0.1:PORT/api/
import argparse, hashlib, hmac, html, json, os, re, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA, BASE, TOKENS, LOCK = {}, "", {}, threading.Lock()
PUBLIC = ("/api/homepage", "/api/infoflashes", "/api/cemenupages")  # also served under /anonymous/


def expand(v):
    """Replaces {base} in every string and drops the internal updatedAt keys."""
    if isinstance(v, str):
        return v.replace("{base}", BASE)
    if isinstance(v, list):
        return [expand(x) for x in v]
    if isinstance(v, dict):
        return {k: expand(x) for k, x in v.items() if k != "updatedAt"}
    return v


def ticket_names():
    return {m.group(1) for a in DATA["accounts"] for o in a["orders"] for p in o["products"]
            for u in p["downloadEBilletsUrls"] for m in [re.search(r"/tickets/([^/]+)\.pdf$", u)] if m}


def make_pdf(text):
    text = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    stream = "BT /F1 18 Tf 72 720 Td (%s) Tj ET" % text
    objs = ["<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
            "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream.encode("latin-1")), stream)]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, o)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode()
    out += "".join("%010d 00000 n \n" % n for n in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    return bytes(out)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def account(self):
        auth = self.headers.get("Authorization", "")
        with LOCK:
            return TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_POST(self):
        if urlsplit(self.path).path not in ("/api/signin", "/anonymous/signin"):
            return self.send(404, {})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            user, pw = str(body.get("username", "")), str(body.get("password", ""))
        except (ValueError, AttributeError):
            return self.send(400, {})
        for acc in DATA["accounts"]:
            digest = hashlib.sha512(acc["password"].encode("utf-8")).hexdigest()
            if acc["username"] == user and hmac.compare_digest(digest, pw):
                token = secrets.token_hex(24)
                with LOCK:
                    TOKENS[token] = acc
                return self.send(200, {"token": token})
        self.send(401, {})

    def do_GET(self):
        url = urlsplit(self.path)
        path, q = unquote(url.path), {k: v[-1] for k, v in parse_qs(url.query).items()}
        if path.startswith("/tickets/"):
            name = path[len("/tickets/"):-len(".pdf")] if path.endswith(".pdf") else None
            if name not in ticket_names():
                return self.send(404, {})
            return self.send(200, make_pdf("E-billet : " + name), "application/pdf")
        if path.startswith("/pages/"):
            t = html.escape(path)
            page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>" \
                   "<body><h1>%s</h1></body></html>" % (t, t)
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        anonymous = path.startswith("/anonymous/")
        if anonymous:
            path = "/api/" + path[len("/anonymous/"):]
        if path == "/api/needAccountConnection":
            return self.send(200, {"isConnectionMandatory": DATA["isConnectionMandatory"]})
        if path not in ("/api/user", "/api/orders") + PUBLIC:
            return self.send(404, {})
        acc = self.account()
        if path in PUBLIC and (anonymous or acc):
            return self.send(200, expand(DATA[path[5:]]))
        if acc is None:
            return self.send(401, {})
        try:
            ts = int(q.get("timestamp", 0))
            size, page = int(q.get("size", 100)), int(q.get("page", 1))
        except ValueError:
            return self.send(400, {})
        now = [("X-server-timestamp", str(int(time.time() * 1000)))]
        if path == "/api/user":
            return self.send(200, [expand(acc["user"])] if acc["user"]["updatedAt"] > ts else [], headers=now)
        if size < 1 or page < 1:
            return self.send(400, {})
        orders = sorted((o for o in acc["orders"] if o["updatedAt"] > ts), key=lambda o: o["updatedAt"])
        self.send(200, {"commandes": expand(orders[(page - 1) * size:page * size])}, headers=now)


def main():
    global DATA, BASE
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's API server.")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=os.path.join(here, "api-data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    BASE = "http://127.0.0.1:%d" % server.server_address[1]
    print("API stand-in on %s/api/ (data: %s)" % (BASE, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
