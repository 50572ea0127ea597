#!/usr/bin/env python3
# Stands in for the backend server (HTTPS [::1]:8443, 127.0.0.1:8443), its update manifest server
# (HTTPS 127.0.0.1:8080) and the ESP32 robot device (both robots: MQTT, UDP [::1]:8208 and 8209,
# TLS [::1]:47182/47183). Prints a line for each command received.
import base64, hashlib, json, math, os, re, secrets, signal, socket, ssl, struct, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
RUN, CA = HERE + "/run", HERE + "/ca.pem"
T0, lock, CHILDREN = time.time(), threading.Lock(), []
USERS = {"alice": ("alice123", "Alice", "user", 31), "admin": ("admin123", "管理员", "superadmin", 127)}
ROBOTS = {m.replace(":", "").lower(): dict(mac=m, alias=a, port=p, gear=1, seen=0, ir=set(), cal=None)
          for m, a, p in (("24:6F:28:A1:B2:01", "一号车", 47182), ("24:6F:28:A1:B2:02", "二号车", 47183))}
R1, DEBUG = "246f28a1b201", 64  # Perm.DEBUG: 调试标定
BOUND = {("alice", R1), ("admin", R1), ("admin", "246f28a1b202")}
SESSIONS, TOKENS, BUSY = {}, {}, {}  # session->user, token->(device, user, exp), user->(device, time)
UPDATE = {"versionCode": 28, "versionName": "1.4.20", "forceUpdate": False, "releaseNotes": "修复若干问题，连接更稳定。"}


def log(*a):
    print(*a, flush=True)


def dumps(o):
    return json.dumps(o, ensure_ascii=False)


def token_robot(tok):  # the device a live token was issued for, else None
    t = TOKENS.get(tok) if isinstance(tok, str) else None
    return t[0] if t and t[2] > time.time() else None


def refusal(m):  # a strict robot's answer to a command frame whose blank key holds a token string
    tok = m.get("")
    if not isinstance(tok, str) or not tok:
        return None  # no token string: the sender's address decides, as before
    if not token_robot(tok):
        return "token_invalid"  # unknown, expired, or ended with the binding
    if m.get("type") == "" and m.get("action") == "start" and "rate_hz" not in m and not USERS[TOKENS[tok][1]][3] & DEBUG:
        return "no_permission"  # starting compass calibration needs 调试标定 (a blank-typed stop may end the IMU stream)


def status(dev):  # a robot's MQTT status and its UDP heartbeat frame
    r, up = ROBOTS[dev], int(time.time() - T0)
    return {"ipv6": "::1", "h264_port": r["port"], "audio_port": 8209, "mac": r["mac"], "uptime_s": up,
            "free_heap": 181000 - up * 37 % 4096, "version": "1.4.19", "gear": r["gear"]}


class Base(BaseHTTPRequestHandler):
    protocol_version, timeout = "HTTP/1.1", 30

    def reply(self, code, body, ctype="application/json"):
        body = body if isinstance(body, bytes) else dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(min(int(self.headers.get("Content-Length") or 0), 8 << 20))

    def bearer(self):
        return (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()

    def package(self):  # read on each request, so a corrupted file shows in the app
        with open(RUN + "/app-28.apk", "rb") as f:
            self.reply(200, f.read(), "application/vnd.android.package-archive")


class Backend(Base):
    def do_POST(self):
        try:
            req = json.loads(self.body() or b"{}")
        except ValueError:
            req = None
        self.do_GET(req if isinstance(req, dict) else {})

    def do_GET(self, req={}):
        path, now, err = self.path.split("?")[0][5:], time.time(), None
        if path == "login":
            u = USERS.get(name := str(req.get("username") or ""))
            log(f"backend login {name!r} {'ok' if (ok := u and req.get('password') == u[0]) else 'refused'}")
            if not ok:
                return self.reply(401, {"error": "用户名或密码错误"})
            SESSIONS[s := secrets.token_urlsafe(24)] = name
            return self.reply(200, {"session": s, "user": dict(zip(("name", "display", "role", "perms"), (name, *u[1:])))})
        if (user := SESSIONS.get(self.bearer())) is None:
            return self.reply(401, {"error": "登录已失效，请重新登录"})
        if path == "update/latest":
            return self.reply(200, dict(UPDATE, apkPath="/api/update/app-28.apk", sha256=SHA))
        if path == "update/app-28.apk":
            return self.package()
        perms, dev, out = USERS[user][3], str(req.get("device_id") or ""), {"ok": True}
        log(f"backend {path} {user} {dumps(req)}")
        with lock:
            if path in ("bind", "unbind", "token") and dev not in ROBOTS:
                err = 404, "没有这台小车"
            elif path == "robots":
                busy = {d for d, t in BUSY.values() if now - t < 30}
                out = {"robots": [{"device_id": d, "mac": r["mac"], "alias": r["alias"], "version": "1.4.19",
                                   "online": now - r["seen"] < 10, "state": "control" if d in busy else "idle",
                                   "perms": perms if (user, d) in BOUND else 0} for d, r in ROBOTS.items()]}
            elif path == "token" and (user, dev) not in BOUND:
                err = 403, "你还没有绑定这台小车"
            elif path == "token":
                out = {"token": secrets.token_urlsafe(24), "exp": int(now) + 3600, "perms": perms, "strict": True}
                TOKENS[out["token"]] = (dev, user, out["exp"])
            elif path == "logout":
                SESSIONS.pop(self.bearer(), None)
                BUSY.pop(user, None)
            elif path == "bind":
                BOUND.add((user, dev))
            elif path == "unbind":
                BOUND.discard((user, dev))
            elif path == "heartbeat":
                BUSY[user] = (dev if req.get("state") == "control" else None, now)
            else:
                err = 404, "没有这个接口"
            for t in [t for t, (d, u, _) in TOKENS.items() if (u, d) not in BOUND]:
                del TOKENS[t]  # a robot's tokens end with the binding
        if err:
            return self.reply(err[0], {"error": err[1]})
        self.reply(200, out)


class Manifest(Base):
    def do_GET(self):
        log(f"manifest GET {self.path}")
        path = self.path.split("?")[0]
        if path == "/app-28.apk":
            return self.package()
        if path != "/manifest.json":
            return self.reply(404, {"error": "not found"})
        self.reply(200, dict(UPDATE, apkUrl="https://127.0.0.1:8080/app-28.apk", sha256=SHA))


def h264(n):  # flag byte + Annex B: SPS, PPS, IDR every 10th frame, else a non-IDR slice
    sc, body = b"\0\0\0\1", bytes(0x80 | (n + i) & 0x7F for i in range(64))  # no zero bytes in bodies
    if n % 10:
        return b"\1" + sc + b"\x41" + body
    return b"\0" + sc + b"\x67\x42\xc0\x1e\x95\xa0\x50\x7c\x80" + sc + b"\x68\xce\x38\x80" + sc + b"\x65" + body * 4


class RobotHttps(Base):
    def do_GET(self):
        dev, key = self.server.dev, self.headers.get("Sec-WebSocket-Key", "").strip()
        if self.path.split("?")[0] != "/h264" or self.headers.get("Upgrade", "").lower() != "websocket" or not key:
            return self.reply(404, {"error": "not found"})
        log(f"robot {dev} h264 {self.path}")
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        key = hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()
        self.send_header("Sec-WebSocket-Accept", base64.b64encode(key).decode())
        self.end_headers()
        self.close_connection, n = True, 0
        try:
            for n in range(36000):  # at most an hour at 10 frames/s, unmasked binary frames
                p = h264(n)
                self.wfile.write(b"\x82" + (bytes([len(p)]) if len(p) < 126 else b"\x7e" + len(p).to_bytes(2, "big")) + p)
                time.sleep(0.1)
        except OSError:
            log(f"robot {dev} h264 ended after {n} frames")

    def do_POST(self):
        dev, path, data = self.server.dev, self.path.split("?")[0], self.body()
        log(f"robot {dev} https {path} {len(data)} bytes: {data[:200].decode(errors='replace') if path == '/ir/send' else ''}")
        if token_robot(self.bearer()) != dev:
            log(f"robot {dev} https {path} refused: token not issued for this robot")
            return self.reply(401, {"error": "token 无效"})
        if path == "/ir/send":
            try:
                j = json.loads(data)
                rid = j["request"]
                assert re.fullmatch("[0-9a-f]{24}", j["model"]) and re.fullmatch("[0-9a-f]{32}", rid) and j["button"] in range(65536)
            except (ValueError, KeyError, TypeError, AssertionError):
                return self.reply(400, {"error": "参数错误"})
            with lock:
                again = rid in ROBOTS[dev]["ir"]
                ROBOTS[dev]["ir"].add(rid)
            return self.reply(409, {"error": "重复的请求"}) if again else self.reply(200, {"ok": True})
        if path == "/xiaozhi/open":
            return self.reply(200, {"ok": True})
        if path != "/xiaozhi/talk":
            return self.reply(404, {"error": "not found"})
        n = len(data) // 2  # 16-bit little-endian samples, answered reversed at half amplitude
        pcm = struct.unpack(f"<{n}h", data[:2 * n])
        self.reply(200, struct.pack(f"<{n}h", *(int(s / 2) for s in reversed(pcm))), "application/octet-stream")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, addr):
        log(f"connection from {addr[0]} to port {self.server_address[1]} failed: {sys.exc_info()[1]!r}")


def serve(handler, host, port, tls=None, **attrs):
    srv = type("S", (Server,), {"address_family": socket.AF_INET6 if ":" in host else socket.AF_INET})((host, port), handler)
    if tls:  # handshake in the request thread, not in the accept loop
        srv.socket = tls.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    srv.__dict__.update(attrs)
    threading.Thread(target=srv.serve_forever, daemon=True).start()


def send(s, obj, addr):
    s.sendto(dumps(obj).encode(), addr)


def receive(s):  # one datagram: (bytes, sender, JSON object or None)
    data, addr = s.recvfrom(4096)
    try:
        m = json.loads(data)
    except ValueError:
        m = None
    return data, addr, m if isinstance(m, dict) else None


def control_udp(s):
    subs, last = {}, {}  # IMU stream: addr -> (device, until); addr -> device of its last token

    def tick():  # 10 Hz: IMU frames, compass calibration progress
        while True:
            time.sleep(0.1)
            now = time.time()
            with lock:
                for addr, (dev, until) in list(subs.items()):
                    k = now - T0  # slowly changing simulated attitude
                    send(s, {"type": "imu", "pitch": round(6 * math.sin(k / 5), 2), "roll": round(4 * math.sin(k / 7), 2),
                             "temp": round(31 + math.sin(k / 60), 2), "mcal": True}, addr)
                    if now > until:
                        del subs[addr]
                for r in ROBOTS.values():
                    c = r["cal"]  # [coverage, addr, next time]
                    if c and now >= c[2]:
                        c[0], c[2] = c[0] + 1, now + 0.5
                        send(s, {"type": "imu_cal", "state": "running", "coverage": c[0]} if c[0] <= 8 else
                             {"type": "imu_cal", "state": "done", "coverage": 8, "reason": "校准完成"}, c[1])
                        r["cal"] = c if c[0] <= 8 else None
    threading.Thread(target=tick, daemon=True).start()
    while True:
        data, addr, m = receive(s)
        kind = m and m.get("type")
        with lock:
            last[addr] = dev = m and token_robot(m.get("")) or last.get(addr, R1)
            r = ROBOTS[dev]
            if kind == "ping":  # answered from this socket, [::1]:8208
                send(s, status(dev), addr)
                continue
            if why := m and refusal(m):
                send(s, {"type": "auth_error", "cmd": kind, "reason": why}, addr)
                log(f"robot {dev} udp refused ({why}): {dumps(m)}")
                continue
            if kind == "gear" and m.get("level") in (1, 2, 3):
                r["gear"] = int(m["level"])
            elif kind == "" and "rate_hz" in m:
                kind = "(imu stream request)"
                subs[addr] = (dev, time.time() + 0.95)
            elif kind == "" and "action" in m:
                kind = "(compass calibration)"
                if m["action"] == "start":
                    r["cal"] = [0, addr, 0]
                elif m["action"] == "stop" and r["cal"]:
                    send(s, {"type": "imu_cal", "state": "stopped", "coverage": r["cal"][0], "reason": "已停止"}, addr)
                    r["cal"] = None
        log(f"robot {dev} udp {kind} {dumps(m) if m else data[:80]}")


def talk_udp(s):
    calls = {}  # addr -> [device, audio frames]
    while True:
        data, addr, m = receive(s)
        if data[:2] == b"\xa5Z" and len(data) >= 4:  # audio frame: echoed back, counted
            if addr in calls:
                calls[addr][1] += 1
                s.sendto(data, addr)
        elif m and m.get("type") == "talk_start":
            dev = token_robot(m.get("t"))
            if dev:
                calls[addr] = [dev, 0]
            send(s, {"type": "talk_ok"} if dev else {"type": "talk_denied", "reason": "token 无效"}, addr)
            log(f"robot {dev} talk start from port {addr[1]}: {'ok' if dev else 'refused, token not issued'}")
        elif m and m.get("type") == "talk_stop":
            dev, n = calls.pop(addr, [None, 0])
            log(f"robot {dev} talk stop after {n} audio frames")
        else:
            log(f"robot ? talk {data[:80]}")


def mqtt(tool, *args):
    return [tool, "-V", "mqttv5", "-h", "127.0.0.1", "-p", "8883", "--cafile", CA, "--insecure", *args]


def publish(topic, obj, retain):
    try:
        p = subprocess.run(mqtt("mosquitto_pub", "-t", topic, "-m", json.dumps(obj), *["-r"] * retain),
                           capture_output=True, text=True, timeout=10)
    except subprocess.TimeoutExpired:
        return False
    if p.returncode:
        log(f"mosquitto_pub {topic} failed: {p.stderr.strip()}")
    return p.returncode == 0


def control_mqtt():
    for _ in range(100):  # restarts of mosquitto_sub, bounded
        p = subprocess.Popen(mqtt("mosquitto_sub", "-t", "robot/+/control", "-v"), stdout=subprocess.PIPE, text=True)
        CHILDREN.append(p)
        for line in p.stdout:
            topic, _, payload = line.strip().partition(" ")
            log(f"robot {topic[6:-8]} mqtt {payload}")
        p.wait()
        time.sleep(2)


def stop(*_):
    for p in CHILDREN:
        p.terminate()
    os._exit(0)


if __name__ == "__main__":
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    os.makedirs(RUN, exist_ok=True)
    pkg = b"".join(hashlib.sha256(b"stand-in package %d" % i).digest() for i in range(9600))  # 300 KB, not an APK
    with open(RUN + "/app-28.apk", "wb") as f, open(RUN + "/loopback-chain.pem", "w") as c:
        f.write(pkg)
        c.write(open(HERE + "/loopback.pem").read() + open(CA).read())  # the loopback leaf + CA
    SHA = hashlib.sha256(pkg).hexdigest()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(RUN + "/loopback-chain.pem", HERE + "/loopback.key.pem")
    serve(Backend, "::1", 8443, tls)
    serve(Backend, "127.0.0.1", 8443, tls)
    serve(Manifest, "127.0.0.1", 8080, tls)
    for dev, r in ROBOTS.items():
        serve(RobotHttps, "::1", r["port"], tls, dev=dev)
    for port, loop in ((8208, control_udp), (8209, talk_udp)):
        sock = socket.socket(socket.AF_INET6, socket.SOCK_DGRAM)
        sock.bind(("::1", port))
        threading.Thread(target=loop, args=(sock,), daemon=True).start()
    for _ in range(20):  # bounded: the broker may still be starting
        if publish("robot-admin/server", {"ipv6": "::1", "ipv4": "127.0.0.1", "port": 8443, "ts": int(time.time())}, True):
            break
        time.sleep(0.5)
    threading.Thread(target=control_mqtt, daemon=True).start()
    retained = set()
    while True:  # robot status: retained once, then fresh every 3 s
        for dev, r in ROBOTS.items():
            if publish(f"robot/{dev}/status", status(dev), dev not in retained):
                r["seen"] = time.time()
                if len(retained) == len(ROBOTS) - 1 and dev not in retained:
                    log(f"ready: package sha256 {SHA}")
                retained.add(dev)
        time.sleep(3)
