"""Stand-in for the provider's PHP client API (/api/) and the bill pay API (/pay/api/);
a billing stand-in: payments always stay unpaid.

Usage: python3 stubs/server.py PORT   (binds 127.0.0.1)

Everything comes from stubs/data.json plus in-memory state (tokens, read notices,
tickets, FCM tokens, presence, pay sessions); nothing is written back to disk.
All times are Asia/Dhaka wall clock (UTC+6, no DST).
"""
import json
import os
import re
import secrets
import sys
import threading
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DHAKA = timezone(timedelta(hours=6))
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
CUSTOMERS = {c["cid"]: c for c in DATA["customers"]}
GATEWAYS = {g["provider"]: g for g in DATA["gateways"]}
SENDER_RE = re.compile(r"^01\d{9}$")

LOCK = threading.Lock()
TOKENS = {}        # token -> {"cid", "login_at" (epoch seconds)}
READ = {}          # cid -> set of read notice ids
TICKETS = {cid: [dict(t) for t in rows] for cid, rows in DATA.get("tickets", {}).items()}
FCM = {}           # cid -> {device_id: fcm_token}
PRESENCE = {}      # (cid, device_id) -> last_seen
LAST_LOGOUT = {}   # cid -> time string
SESSIONS = {}      # sid -> {"cid", "provider", "sender", "expires" (datetime)}
FTP_UPDATED = {"at": None}


class Refusal(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return datetime.now(DHAKA)


def stamp(dt=None):
    return (dt or now()).strftime("%Y-%m-%d %H:%M:%S")


def human_bytes(n):
    if n < 1024:
        return f"{n} B"
    size = float(n)
    for unit in ("KB", "MB", "GB", "TB"):
        size /= 1024
        if size < 1024 or unit == "TB":
            return f"{size:.2f} {unit}"


def duration(seconds):
    seconds = int(seconds)
    return f"{seconds // 3600}h {seconds % 3600 // 60:02d}m {seconds % 60:02d}s"


def remaining_days(cust):
    return (date.fromisoformat(cust["expiry"]) - now().date()).days


def is_online(cust):
    return not cust["disabled"] and remaining_days(cust) >= 0


# ---- /api/ handlers: each takes (req, cid) and returns a dict (ok:true is added) ----

def login(req, _cid):
    body = req.body
    cust = CUSTOMERS.get(str(body.get("cid", "")).strip())
    if not cust or cust["password"] != body.get("password"):
        raise Refusal(401, "Invalid CID or password")
    token = secrets.token_hex(24)
    with LOCK:
        TOKENS[token] = {"cid": cust["cid"], "login_at": time.time()}
    return {"token": token, "message": "Login successful",
            "customer": {"cid": cust["cid"], "username": cust["username"], "profile": cust["package"]}}


def logout(req, cid):
    with LOCK:
        TOKENS.pop(req.token, None)
        LAST_LOGOUT[cid] = stamp()
    return {"message": "Logged out"}


def dashboard(req, cid):
    cust = CUSTOMERS[cid]
    days = remaining_days(cust)
    return {"customer": {
        "username": cust["username"], "cid": cid, "expiry": cust["expiry"],
        "remaining_days": max(days, 0),
        "remaining_days_label": "Expired" if days < 0 else f"{days} day{'' if days == 1 else 's'}",
        "profile": cust["package"], "online": is_online(cust), "disabled": cust["disabled"],
        "router": cust["router"], "phone": cust["phone"]}, "updated_at": stamp()}


def connected_seconds(req, cid):
    return time.time() - req.session["login_at"] if is_online(CUSTOMERS[cid]) else 0


def live_stats(req, cid):
    cust = CUSTOMERS[cid]
    secs = connected_seconds(req, cid)
    down = int(secs * cust["rate_mbps"] * 1_000_000 / 8)
    up = down // 8
    return {"online": is_online(cust), "download_bytes": down, "upload_bytes": up,
            "download": human_bytes(down), "upload": human_bytes(up),
            "online_time": duration(secs), "connected_router": cust["router"]}


def server_info(req, cid):
    cust = CUSTOMERS[cid]
    return {"server": {"online": is_online(cust), "router": cust["router"], "profile": cust["package"],
                       "address": cust["address"], "uptime": duration(connected_seconds(req, cid)),
                       "last_logout": LAST_LOGOUT.get(cid, "-")}}


def notices(req, cid):
    read = READ.setdefault(cid, set())
    if req.method == "POST":
        if req.body.get("action") != "mark_read_all":
            raise Refusal(400, "Unknown action")
        with LOCK:
            read.update(n["id"] for n in DATA["notices"])
        return {"message": "All notices marked as read"}
    rows = sorted(DATA["notices"], key=lambda n: n["created_at"], reverse=True)
    unread = sum(1 for n in rows if n["id"] not in read)
    limit = req.query.get("limit", "")
    if limit.isdigit():
        rows = rows[:int(limit)]
    return {"notices": [dict(n, read=n["id"] in read) for n in rows], "unread_count": unread}


def payment_history(req, cid):
    rows = sorted(DATA["payments"].get(cid, []), key=lambda p: p["created_at"], reverse=True)
    return {"history": rows, "summary": {"total_amount": sum(p["amount"] for p in rows), "total_count": len(rows)}}


def contact(req, cid):
    return {"company": DATA["company"], "contacts": DATA["contacts"]}


def support_ticket(req, cid):
    with LOCK:
        mine = TICKETS.setdefault(cid, [])
        if req.method == "POST":
            message = str(req.body.get("message") or "").strip()
            if not message:
                raise Refusal(400, "Message is required")
            kind = str(req.body.get("type") or req.body.get("issue_type") or "General").strip()
            next_id = max((t["id"] for rows in TICKETS.values() for t in rows), default=0) + 1
            mine.append({"id": next_id, "type": kind, "message": message, "status": "pending", "created_at": stamp()})
            return {"message": "Ticket submitted"}
        rows = sorted(mine, key=lambda t: (t["created_at"], t["id"]), reverse=True)
    summary = {"total": len(rows)}
    for status in ("pending", "in_progress", "completed"):
        summary[status] = sum(1 for t in rows if t["status"] == status)
    return {"tickets": [dict(t) for t in rows], "count": len(rows), "summary": summary}


def ftp_videos(req, cid):
    mode = "refresh" if req.path.startswith("/api/refresh_") else "cache"
    if mode == "refresh" or FTP_UPDATED["at"] is None:
        FTP_UPDATED["at"] = stamp()
    videos = [{"title": v["title"], "url": req.absolute(v["path"]), "server": v["server"], "format": v["format"]}
              for v in DATA["ftp_videos"]]
    return {"videos": videos, "scan_mode": mode, "updated_at": FTP_UPDATED["at"]}


def live_tv(req, cid):
    channels = []
    for ch in DATA["live_tv"]:   # data order on purpose; the app sorts by sort_order
        row = {k: ch[k] for k in ("id", "channel_id", "name", "category_name", "source_type", "player",
                                  "drm_key_id", "drm_key", "sort_order")}
        row["logo"] = req.absolute(ch["logo"])
        row["stream_url"] = req.absolute(ch["stream"])
        channels.append(row)
    return {"channels": channels}


def version(req, _cid):
    info = {k: v for k, v in DATA["version"].items() if k != "apk_path"}
    return dict(info, apk_url=req.absolute(DATA["version"]["apk_path"]))


def save_fcm_token(req, cid):
    token = str(req.body.get("fcm_token") or "").strip()
    if not token:
        raise Refusal(400, "fcm_token is required")
    with LOCK:
        FCM.setdefault(cid, {})[str(req.body.get("device_id") or "unknown")] = token
    return {}


def app_presence(req, cid):
    seen = stamp()
    with LOCK:
        PRESENCE[(cid, str(req.body.get("device_id") or "unknown"))] = seen
    return {"last_seen": seen}


# ---- /pay/api/ handlers ----

def own_cid(cid, asked):
    if str(asked or "").strip() != cid:
        raise Refusal(403, "This CID does not belong to your session")


def bill_info(req, cid):
    own_cid(cid, req.query.get("cid"))
    cust = CUSTOMERS[cid]
    out = {"customer": {"cid": cid, "username": cust["username"], "profile": cust["package"],
                        "router": cust["router"], "amount": cust["price"]},
           "amount": cust["price"],
           "gateways": [{"provider": g["provider"], "label": g["label"]} for g in DATA["gateways"]]}
    provider = req.query.get("provider", "").strip().lower()
    if provider:
        gw = GATEWAYS.get(provider)
        if not gw:
            raise Refusal(404, "Gateway not available")
        out["gateway"] = {k: gw[k] for k in ("provider", "receiver_number", "instruction", "account_type")}
    return out


def create_session(req, cid):
    own_cid(cid, req.body.get("cid"))
    provider = str(req.body.get("provider") or "").strip().lower()
    sender = str(req.body.get("sender_number") or "").strip()
    if provider not in GATEWAYS:
        raise Refusal(400, "Gateway not available")
    if not SENDER_RE.match(sender):
        raise Refusal(400, "Sender number must be 11 digits starting with 01")
    sid = secrets.token_hex(16)
    expires = now() + timedelta(minutes=10)
    with LOCK:
        SESSIONS[sid] = {"cid": cid, "provider": provider, "sender": sender, "expires": expires}
    return {"session_id": sid, "expires_at": stamp(expires)}


def check_status(req, cid):
    session = SESSIONS.get(req.query.get("sid", ""))
    if not session or session["cid"] != cid:
        raise Refusal(404, "Payment session not found")
    # Billing stand-in: nothing ever marks a session paid.
    return {"status": "pending" if now() < session["expires"] else "expired"}


# path -> (allowed methods, handler, needs token)
ROUTES = {
    "/api/login.php": ({"POST"}, login, False),
    "/api/logout.php": ({"POST"}, logout, True),
    "/api/dashboard.php": ({"GET"}, dashboard, True),
    "/api/live_stats.php": ({"GET"}, live_stats, True),
    "/api/server.php": ({"GET"}, server_info, True),
    "/api/notices.php": ({"GET", "POST"}, notices, True),
    "/api/payment_history.php": ({"GET"}, payment_history, True),
    "/api/contact.php": ({"GET"}, contact, True),
    "/api/support_ticket.php": ({"GET", "POST"}, support_ticket, True),
    "/api/ftp_videos.php": ({"GET"}, ftp_videos, True),
    "/api/refresh_ftp_videos.php": ({"GET"}, ftp_videos, True),
    "/api/live_tv.php": ({"GET"}, live_tv, True),
    "/api/version.json": ({"GET"}, version, False),
    "/api/save_fcm_token.php": ({"POST"}, save_fcm_token, True),
    "/api/app_presence.php": ({"POST"}, app_presence, True),
    "/pay/api/bill_info.php": ({"GET"}, bill_info, True),
    "/pay/api/create_session.php": ({"POST"}, create_session, True),
    "/pay/api/check_status.php": ({"GET"}, check_status, True),
}
APK_PATH = DATA["version"]["apk_path"]
APK_BYTES = b"PK\x03\x04" + b"stub apk for local testing; not installable\n" * 8


class Handler(BaseHTTPRequestHandler):
    server_version = "StubAPI/1.0"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def absolute(self, path):
        if not path:
            return ""
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        return "http://" + host + quote(path, safe="/?=&")

    def dispatch(self, method):
        self.method = method
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if url.path == APK_PATH and method == "GET":
                return self.send(200, APK_BYTES, "application/vnd.android.package-archive")
            if url.path not in ROUTES:
                raise Refusal(404, "Not found")
            methods, handler, needs_token = ROUTES[url.path]
            if method not in methods:
                raise Refusal(400, f"{method} is not supported here")
            self.body = self.read_body() if method == "POST" else {}
            auth = self.headers.get("Authorization", "")
            self.token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
            self.session = TOKENS.get(self.token)
            if needs_token and not self.session:
                raise Refusal(401, "Session expired. Please login again.")
            reply = dict(ok=True, **handler(self, self.session["cid"] if self.session else None))
            self.send(200, reply)
        except Refusal as r:
            self.send(r.status, {"ok": False, "message": r.message})
        except Exception as e:  # keep replies JSON even on a stub bug
            self.send(500, {"ok": False, "message": f"Server error: {e}"})

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            raise Refusal(400, "Invalid JSON body")
        if not isinstance(body, dict):
            raise Refusal(400, "JSON body must be an object")
        return body

    def send(self, status, payload, content_type="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 2 or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/server.py PORT")
    port = int(sys.argv[1])
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stub API listening on http://127.0.0.1:{port}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
