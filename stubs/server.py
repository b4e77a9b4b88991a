#!/usr/bin/env python3
"""Stand-in for the shop TV backend (not the real service): a small GraphQL/REST server on
127.0.0.1 that answers the app's queries from stubs/data.json plus what devices and phones send
while it runs (activations, QR logins, device reports live in memory).

  POST /api/graphiql            {"query": "..."} -> {"data":{"<field>":...}} or {"errors":[...]}
  GET  /api/rooms/<id>/videos2  room playbacks as {"data":[...]}
  GET  /active/<uuid>[?shop=<id>]                       the page a phone opens: activates a device
  GET|POST /qrlogin_auth/<token>[?phone=..&password=..]  confirms a QR login with a user's password
  GET  /media/<file>, other paths                        files from stubs/media (made at start)

Run: python3 stubs/server.py [--port 80]
"""
import argparse, base64, hashlib, hmac, html, json, os, re, struct, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
LOCK = threading.Lock()
DEVICES = {d["guid"]: d for d in DATA["devices"]}  # guid -> device, grows as devices call in
SCANS = {}  # QR login token -> None (waiting) or user id (confirmed)

# error codes the app acts on: 60013 logs out to Login, 60014 sends the player back to Splash
NOT_LOGGED_IN, NOT_ACTIVE = 60013, 60014


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def find(kind, id_):
    return next((x for x in DATA[kind] if x["id"] == str(id_)), None)


# ---- a minimal GraphQL reader: one operation, one root field, arguments and selection sets ----
TOKEN = re.compile(r'\s*(?:("(?:[^"\\]|\\.)*")|([A-Za-z_][A-Za-z0-9_]*)|(-?\d+(?:\.\d+)?)|([{}():,]))')


def tokens(text):
    out, pos, text = [], 0, text.strip()
    while pos < len(text):
        m = TOKEN.match(text, pos)
        if not m:
            raise ApiError(400, "syntax error at %d" % pos)
        pos = m.end()
        s, name, num, punct = m.groups()
        out.append(("str", json.loads(s)) if s else ("name", name) if name else ("num", num) if num else ("p", punct))
    return out


def parse_selection(toks, i):
    """toks[i] is '{'; returns ({field: sub-selection or None}, next index)."""
    sel, i = {}, i + 1
    while toks[i] != ("p", "}"):
        name = toks[i][1]
        i += 1
        if toks[i] == ("p", "("):  # arguments inside selections are not used by the app
            while toks[i] != ("p", ")"):
                i += 1
            i += 1
        sub = None
        if toks[i] == ("p", "{"):
            sub, i = parse_selection(toks, i)
        sel[name] = sub
    return sel, i + 1


def parse_query(text):
    toks = tokens(text)
    i = 1 if toks and toks[0][0] == "name" else 0  # skip "query" / "mutation"
    if toks[i] != ("p", "{"):
        raise ApiError(400, "expected {")
    field, i = toks[i + 1][1], i + 2
    args = {}
    if toks[i] == ("p", "("):
        i += 1
        while toks[i] != ("p", ")"):
            key, value = toks[i][1], toks[i + 2][1]
            args[key] = value
            i += 4 if toks[i + 3] == ("p", ",") else 3
        i += 1
    sel = None
    if toks[i] == ("p", "{"):
        sel, i = parse_selection(toks, i)
    return field, args, sel


def project(value, sel):
    """Keeps only the selected fields, as a GraphQL server answers."""
    if sel is None or not isinstance(value, (dict, list)):
        return value
    if isinstance(value, list):
        return [project(v, sel) for v in value]
    return {k: project(value.get(k), sub) for k, sub in sel.items()}


# ---- tokens: header.payload.signature, Base64 JSON payload with exp in seconds ----
def b64(obj):
    return base64.b64encode(json.dumps(obj, separators=(",", ":")).encode()).decode()


def make_token(user):
    head = b64({"alg": "HS256", "typ": "JWT"})
    body = b64({"id": user["id"], "phone": user["phone"], "exp": int(time.time()) + DATA["tokenDays"] * 86400})
    sig = base64.b64encode(hmac.new(DATA["secret"].encode(), (head + "." + body).encode(), hashlib.sha256).digest())
    return head + "." + body + "." + sig.decode()


def token_user(auth):
    token = (auth or "").replace("Bearer", "", 1).strip()
    try:
        head, body, sig = token.split(".")
        good = base64.b64encode(hmac.new(DATA["secret"].encode(), (head + "." + body).encode(), hashlib.sha256).digest())
        payload = json.loads(base64.b64decode(body))
        if hmac.compare_digest(good.decode(), sig) and payload["exp"] > time.time():
            return find("users", payload["id"])
    except (ValueError, KeyError, TypeError):
        pass
    return None


# ---- views of the data as the app's beans read them ----
def org_view(org_id):
    return find("orgs", org_id)


def user_view(user):
    fields = ("id", "name", "nickname", "avatar", "accountid", "miniOpenId", "mzAccountid", "unionId", "phone", "role")
    view = {k: user.get(k) for k in fields}
    view["org"] = org_view(user.get("org"))
    view["shopStaffs"] = [{"id": s} for s in user.get("shops", [])]
    return view


def login_view(user):
    return {"accessToken": make_token(user), "user": user_view(user)}


def device(guid):
    if guid not in DEVICES:
        DEVICES[guid] = dict(DATA["deviceDefaults"], id=str(len(DEVICES) + 1), guid=guid, active=False, shop=None, info=None)
    return DEVICES[guid]


def device_view(dev):
    shop = find("shops", dev.get("shop")) or {}
    owner = find("users", shop.get("owner"))
    view = {k: v for k, v in dev.items() if k not in ("active", "shop")}
    view["orgId"] = shop.get("org")
    view["org"] = org_view(shop.get("org"))
    view["user"] = owner and {k: owner[k] for k in ("id", "nickname", "avatar", "phone")}
    view["shop"] = {k: shop[k] for k in ("id", "name", "room", "curAdPlaylist")} if shop else None
    return view


def ad_view(ad, base):
    detail = quote(json.dumps(absolute(ad["canvas"], base), ensure_ascii=False, separators=(",", ":")), safe="")
    return {"detail": detail, "duration": ad["duration"], "media": ad["media"]}


def resolve(field, args, auth, base):
    if field == "scanInfo":
        token = uuid.uuid4().hex
        SCANS[token] = None
        return {"result": token}
    if field == "scanResult":
        if args.get("str") not in SCANS:
            raise ApiError(40010, "二维码已失效，请刷新")
        user_id = SCANS[args["str"]]
        if user_id is None:
            return {"accessToken": None, "user": None}
        del SCANS[args["str"]]
        return login_view(find("users", user_id))
    if field == "login":
        user = next((u for u in DATA["users"] if u["phone"] == args.get("phone")), None)
        if user is None:
            raise ApiError(40011, "用户不存在")
        if user["password"] != args.get("password"):
            raise ApiError(40012, "密码错误")
        return login_view(user)
    if field == "isDeviceActive":
        return {"status": device(args.get("guid"))["active"]}
    if field == "deviceInfo":
        dev = device(args.get("guid"))
        if not dev["active"]:
            raise ApiError(NOT_ACTIVE, "设备未激活")
        return device_view(dev)
    if field == "changeDevice":
        dev = device(args.get("guid"))
        dev["info"] = args.get("info")
        return device_view(dev)
    if field == "getRoominfo":
        room = find("rooms", args.get("roomId"))
        if room is None:
            raise ApiError(40020, "直播间不存在")
        lines = room["lines"] if room["live"] else []
        return {"linesInfo": json.dumps(absolute(lines, base), ensure_ascii=False, separators=(",", ":"))}
    if field == "adPlaylist":
        user = token_user(auth)
        if user is None:
            raise ApiError(NOT_LOGGED_IN, "登录已过期，请重新登录")
        playlist = find("playlists", args.get("id"))
        if playlist is None or playlist["shop"] != str(args.get("shopId")) or playlist["shop"] not in user["shops"]:
            raise ApiError(40030, "播放列表不存在")
        return {"adMedias": [ad_view(ad, base) for ad in playlist["adMedias"]]}
    raise ApiError(400, "unknown field " + field)


def absolute(value, base):
    """Media paths in the data become URLs on this server."""
    if isinstance(value, str) and value.startswith("/media/"):
        return base + value
    if isinstance(value, list):
        return [absolute(v, base) for v in value]
    if isinstance(value, dict):
        return {k: absolute(v, base) for k, v in value.items()}
    return value


PAGE = ('<!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
        '<title>%s</title><h2>%s</h2>%s')
FORM = ('<form method="post"><p>手机号 <input name="phone"></p><p>密码 <input name="password" type="password"></p>'
        '<p><button>确认登录</button></p></form>')


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False, separators=(",", ":")))

    def page(self, status, title, text, extra=""):
        self.send(status, PAGE % (title, html.escape(text), extra), "text/html; charset=utf-8")

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")

    def do_POST(self):
        url = urlparse(self.path)
        if url.path.startswith("/qrlogin_auth/"):
            return self.qr_login(url.path, parse_qs(self.body()))
        if url.path != "/api/graphiql":
            return self.send(404, "not found", "text/plain")
        try:
            query = json.loads(self.body() or "{}").get("query", "")
            field, args, sel = parse_query(query)
            with LOCK:
                value = resolve(field, args, self.headers.get("Authorization"), self.base())
            self.send_json({"data": {field: absolute(project(value, sel), self.base())}})
        except ApiError as e:
            self.send_json({"errors": [{"code": e.code, "message": e.message}]})
        except (ValueError, IndexError, KeyError) as e:
            self.send_json({"errors": [{"code": 400, "message": "bad query: %s" % e}]})

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        m = re.fullmatch(r"/api/rooms/([^/]+)/videos2", url.path)
        if m:
            room = find("rooms", m.group(1))
            if room is None:
                return self.send(404, json.dumps({"error_code": 40020, "local_message": "直播间不存在"}, ensure_ascii=False))
            limit = int((query.get("limit") or ["100"])[0])
            return self.send_json({"data": absolute(room["playbacks"][:limit], self.base())})
        if url.path.startswith("/active/"):
            guid = url.path[len("/active/"):]
            shop_id = (query.get("shop") or [DATA["shops"][0]["id"]])[0]
            if not guid or find("shops", shop_id) is None:
                return self.page(404, "激活失败", "设备号或门店不存在")
            with LOCK:
                device(guid).update(active=True, shop=shop_id)
            return self.page(200, "激活成功", "设备 %s 已激活，绑定门店 %s" % (guid, find("shops", shop_id)["name"]))
        if url.path.startswith("/qrlogin_auth/"):
            return self.qr_login(url.path, query)
        return self.file(url.path)

    def qr_login(self, path, form):
        token = path[len("/qrlogin_auth/"):]
        if token not in SCANS:
            return self.page(404, "二维码已失效", "二维码已失效，请在电视上刷新")
        if "phone" not in form:
            return self.page(200, "确认登录", "确认登录电视端", FORM)
        user = next((u for u in DATA["users"] if u["phone"] == form["phone"][0]), None)
        if user is None or user["password"] != (form.get("password") or [""])[0]:
            return self.page(401, "登录失败", "手机号或密码错误", FORM)
        with LOCK:
            SCANS[token] = user["id"]
        return self.page(200, "登录成功", "%s 已确认电视端登录" % user["nickname"])

    def file(self, path):
        rel = path[len("/media/"):] if path.startswith("/media/") else path.lstrip("/")
        full = os.path.realpath(os.path.join(MEDIA, rel))
        if not full.startswith(MEDIA + os.sep) or not os.path.isfile(full):
            return self.send(404, "not found", "text/plain")
        types = {".png": "image/png", ".html": "text/html; charset=utf-8", ".mp4": "video/mp4",
                 ".apk": "application/vnd.android.package-archive"}
        with open(full, "rb") as f:
            self.send(200, f.read(), types.get(os.path.splitext(full)[1], "application/octet-stream"))


def png(width, height, color):
    """A solid-colour PNG, written with zlib so no image library is needed."""
    rgb = bytes(int(color[i:i + 2], 16) for i in (1, 3, 5))
    raw = b"".join(b"\0" + rgb * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def make_media():
    os.makedirs(MEDIA, exist_ok=True)
    for name, spec in DATA["media"].items():
        target = os.path.join(MEDIA, name)
        if not os.path.exists(target):
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(png(*spec["png"]) if "png" in spec else spec["text"].encode("utf-8"))


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=80)
    port = parser.parse_args().port
    make_media()
    print("stand-in backend on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
