#!/usr/bin/env python3
"""Stand-in for the central hub (a server on the LAN that commands the house's relays, dimmers, RGB
strips, IR devices and sensors); the central itself is not rebuilt. Standard library only.

It serves one central from a data file (central.json beside this file):
  HTTP on port 80 of ADDRESS: ws-login.php, ws-screenconf.php, ws-getscreenconf.php, screenconf/P.proj,
    ws-cenarios.php, ws-apelido.php, ws-cenas.php (GET/PUT), ws-moduloscadastrados.php, ws-agendamento.php,
    ws-timer.php, ws-sensores.php, centralicon/centralicon.png, and the cameras' picture and pan/tilt URLs.
  TCP 5000 of ADDRESS: scenes "{A;B}", "[SEND: ...]", "[SCHEDULE:json]", "[removeschedule:n]", "[TIMER:json]",
    "[TIMERCANCEL:id]", "[CAFE:n]", "[UPDATE:EXECUTE]", "[REQUEST:STATUS]", "[STATUS:GET]"; it answers
    with "[...]" status blocks, and sends every device's block to a client as soon as it connects.
  UDP 5001 (only with --udp): answers "[HELLO]" with "MYIP:<ip>;<5-char tag><name>]". The app binds local
    port 5001 too, so for discovery run this in another network namespace (it binds all addresses there).
Every HTTP request and every TCP command is appended to LOG, one per line ("HTTP GET /...", "TCP [...]").
Changes (scenes, schedules, timers, device states, coffee) live in memory, and in STATE if given.

Start (as root, for port 80):  python3 stubs/central/central.py 127.0.0.2 stubs/central/central.json /tmp/central.log
Several centrals: one process per loopback address (127.0.0.2, 127.0.0.3, ...), each with its own log/state.
Login of the sample data: user "morador", password "casa1234" (stored as its SHA-256, uppercase hex).
"""
import argparse, json, os, re, socket, socketserver, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
ap = argparse.ArgumentParser(description="Stand-in for the central hub")
ap.add_argument("address", nargs="?", default="127.0.0.2")
ap.add_argument("data", nargs="?", default=os.path.join(HERE, "central.json"))
ap.add_argument("log", nargs="?", default=None)
ap.add_argument("state", nargs="?", default=None)
ap.add_argument("--udp", action="store_true", help="answer [HELLO] on UDP 5001 (in its own network namespace)")
ap.add_argument("--name", help="central name instead of the data file's")
args = ap.parse_args()
IP = args.address
LOGFILE = args.log or "/tmp/central-%s.log" % IP
D = json.load(open(args.data, encoding="utf-8"))
if args.name:
    D["projeto"]["nome"] = args.name
MUTABLE = ("cenas", "agendamentos", "temporizadores", "estados", "cafe")
if args.state and os.path.exists(args.state):
    D.update(json.load(open(args.state, encoding="utf-8")))
for t in D["temporizadores"]:  # timer_inicio 0 in the data: started when the stand-in starts
    t["timer_inicio"] = t["timer_inicio"] or int(time.time())
LOCK = threading.RLock()
PER = {"DIMMER": 2, "RELAY": 2, "MEGA": 4, "MICRO_R": 2, "RELEZAO": 16, "RGB": 1}  # channels per module
SENSOR = {"C": "DOOR", "P": "PRESENCE", "T": "TEMP", "L": "LUM"}


def log(line):
    with LOCK, open(LOGFILE, "a", encoding="utf-8") as f:
        f.write(line.replace("\r", "\\r").replace("\n", "\\n") + "\n")


def save():
    if args.state:
        with open(args.state, "w", encoding="utf-8") as f:
            json.dump({k: D[k] for k in MUTABLE}, f, ensure_ascii=False, indent=1)


def png(rgb, w=64, h=48):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


CAMS, PTZ = {}, set()  # picture path -> image, pan/tilt paths
for amb in D["projeto"]["ambientes"]:
    for cam in amb["configs"].get("camera", []):
        CAMS[urlsplit(cam["cmd_picture"]).path] = png((40 + 60 * len(CAMS), 120, 200))
        PTZ.update(urlsplit(v).path for k, v in cam.items() if k.startswith("ptz_"))
ICON = png((30, 90, 160))


# --- devices: state keyed "TYPE <global channel>", as the registered modules count them ---
def block(key):
    t, g = key.split()
    v = D["estados"].get(key, 0)
    if t == "RGB":
        return "[RGB %s STATE:%s]" % (g, v["cor"] if v and v["ligado"] else "0-0-0")
    g = int(g)
    return "[%s %d CANAL %d STATE:%s]" % (t, (g - 1) // PER[t] + 1, (g - 1) % PER[t] + 1, v)


def setdev(t, g, action, value=None):
    key = "%s %d" % (t, g)
    st = D["estados"]
    if t == "RGB":
        v = st.setdefault(key, {"cor": "255-255-255", "ligado": 0, "efeito": ""})
        v["ligado"] = 0 if action == "OFF" else 1
        if action == "SETALL":
            v["cor"] = value.strip()
        if action == "EFFECT":
            v["efeito"] = "" if value.strip() == "NORMAL" else value.strip()
        return key
    v, full = st.get(key, 0), 100 if t == "DIMMER" else 1
    st[key] = {"ON": full, "OFF": 0, "PULSE": 0, "INVERT": 0 if v else full, "PLUS": min(100, v + 10),
               "MINUS": max(0, v - 10)}.get(action, v) if action != "INTENSITY" else max(0, min(full, int(value)))
    return key


CMD = re.compile(r"(?:\[REDIRECT TO:\s*([^;\]]+);\s*)?\[+(SEND|GROUP):([^\[\]]*)\]")


def apply(text):
    """Applies every SEND/GROUP in text (a command or a stored scene); returns the changed device keys."""
    changed = []
    for target, kind, body in CMD.findall(text):
        if target and target.strip() not in (IP, "serverip"):
            continue  # meant for another central
        if kind == "SEND":
            m = re.match(r"\s*TO ([A-Z_]+?)(\d+)\s*;\s*ACTION (\w+)(?:\s*;\s*CANAL (\d+))?(?:\s*;\s*VALUE ([^;]+))?", body)
            if not m or m.group(1) not in PER:
                continue
            t, mod = m.group(1), int(m.group(2))
            g = mod if t == "RGB" else (mod - 1) * PER[t] + int(m.group(4) or 1)
            changed.append(setdev(t, g, m.group(3), m.group(5)))
        else:
            m = re.match(r"\s*TYPE (\w+)\s*;\s*CANAL ([\d-]+)\s*;\s*VALUE ([\w-]+)", body)
            if not m or m.group(1) not in PER:
                continue
            for g, v in zip(m.group(2).split("-"), m.group(3).split("-")):
                changed.append(setdev(m.group(1), int(g), "INTENSITY" if v.isdigit() else v, v))
    return list(dict.fromkeys(changed))


def scenes(names):
    changed = []
    for n in names.split(";"):
        n = n.strip()
        if n in D["cenas"]:
            changed += apply(D["cenas"][n])
        elif n and not n.startswith("TOKEN:"):
            log("SCENE-UNKNOWN " + n)
    return list(dict.fromkeys(changed))


def expire_timers():
    now = time.time()
    for t in list(D["temporizadores"]):
        if t["timer_inicio"] + int(t["timer_tempo"]) * 60 <= now:
            D["temporizadores"].remove(t)
            log("TIMER-FIRED %s %s" % (t["timer_id"], t["timer_cenario"]))
            scenes(t["timer_cenario"])
            save()


def cafe_block():
    c = D["cafe"]
    return "[STATUS: %s;STATE: %s;LEVER: %s;DRAWER: %s]" % (c["STATUS"], c["STATE"], c["LEVER"], c["DRAWER"])


def all_status():
    keys = ["%s %d" % (m["tipo"], m["canal"]) for m in D["modulos"]]
    out = [block(k) for k in dict.fromkeys(keys + list(D["estados"]))]
    out += ["[%s %s STATE:%s]" % (SENSOR[s["tipo"][0]], s["tipo"][1:], s["estado"]) for s in D["sensores"]]
    return out + [cafe_block()]


def command(cmd):
    """Handles one TCP command; returns the status blocks to send back."""
    log("TCP " + cmd)
    cmd = re.sub(r";\s*TOKEN:[^\]}]*", "", cmd)  # commands relayed from outside carry the central's token
    with LOCK:
        expire_timers()
        m = re.match(r"\[(\w+):\s*(.*)\]$", cmd, re.S)
        op, arg = (m.group(1).upper(), m.group(2)) if m else ("", "")
        if cmd.startswith("{"):
            changed = scenes(cmd[1:-1])
        elif op in ("REQUEST", "STATUS") and arg.strip() in ("STATUS", "GET"):
            return all_status()
        elif op == "SCHEDULE":
            s = json.loads(arg)
            s.pop("agend_ip", None)
            linha = int(str(s["agend_linha"]))
            if s.get("agend_id") is None:
                s["agend_id"] = str(1 + max([int(a["agend_id"]) for a in D["agendamentos"].values()] + [0]))
            s["agend_linha"] = str(linha)
            D["agendamentos"]["0%d" % linha] = s
            changed = None
        elif op == "REMOVESCHEDULE":
            D["agendamentos"].pop("0%d" % int(arg), None)
            changed = None
        elif op == "TIMER":
            t = json.loads(arg)
            t["timer_id"] = 1 + max([x["timer_id"] for x in D["temporizadores"]] + [0])
            t["timer_inicio"] = int(time.time())
            D["temporizadores"].append(t)
            changed = None
        elif op == "TIMERCANCEL":
            D["temporizadores"] = [t for t in D["temporizadores"] if str(t["timer_id"]) != arg.strip()]
            changed = None
        elif op == "CAFE":
            D["cafe"].update(STATUS="PREPARANDO", STATE=arg.strip())
            save()
            return [cafe_block()]
        else:
            changed = apply(cmd)  # SEND/GROUP; IR and UPDATE:EXECUTE are only logged
        save()
        return [block(k) for k in changed or []]


class TCP(socketserver.BaseRequestHandler):
    def handle(self):
        with LOCK:  # a client that connects gets every device's state at once
            out = all_status()
        self.request.sendall("".join(b + "\n" for b in out).encode("utf-8"))
        buf = ""
        while True:
            try:
                data = self.request.recv(4096)
            except OSError:
                return
            if not data:
                return
            buf += data.decode("utf-8", "replace")
            while True:  # one command = a "{...}" or a "[...]" (nested brackets counted)
                s = min([i for i in (buf.find("["), buf.find("{")) if i != -1], default=-1)
                if s == -1:
                    buf = ""
                    break
                op, cl, depth, end = buf[s], "]" if buf[s] == "[" else "}", 0, -1
                for j in range(s, len(buf)):
                    depth += (buf[j] == op) - (buf[j] == cl)
                    if depth == 0:
                        end = j
                        break
                if end == -1:
                    buf = buf[s:]
                    break
                cmd, buf = buf[s:end + 1], buf[end + 1:]
                try:
                    out = command(cmd)
                except Exception as e:  # a malformed command is logged, not fatal
                    log("ERRO %r %s" % (e, cmd))
                    out = []
                if out:
                    self.request.sendall("".join(b + "\n" for b in out).encode("utf-8"))


def project(key):
    return json.dumps({"serverip": D["projeto"]}, ensure_ascii=False).replace("serverip", key)


class HTTP(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, body, code=200, ctype="application/json; charset=utf-8"):
        body = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self, body=""):
        log("HTTP %s %s%s" % (self.command, self.path, " " + body if body else ""))
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        page = u.path.rsplit("/", 1)[-1]
        with LOCK:
            expire_timers()
            if u.path in CAMS:
                return self.reply(CAMS[u.path], ctype="image/png")
            if u.path in PTZ:
                return self.reply("OK", ctype="text/plain")
            if u.path == "/centralicon/centralicon.png":
                return self.reply(ICON, ctype="image/png")
            if u.path.startswith("/screenconf/") and u.path.endswith(".proj"):
                if unquote(page[:-5]) == D["projnome"]:
                    return self.reply(project("serverip"))
                return self.reply("erro", 404, "text/plain")
            if page == "ws-login.php":
                try:
                    r = json.loads(body)
                except ValueError:
                    r = {k: v[0] for k, v in parse_qs(body).items()}
                us = [x for x in D["usuarios"] if x["usuario"] == r.get("user")]
                if us and us[0]["senha"] == str(r.get("password", "")).upper():
                    login = {k: us[0][k] for k in ("id", "nome", "email", "usuario")}
                    login["msg"] = "Login efetuado com sucesso"
                else:
                    login = {"id": "-1", "nome": None, "email": None, "usuario": None,
                             "msg": "Senha incorreta" if us else "Usuário não encontrado"}
                return self.reply({"login": login})
            if page == "ws-screenconf.php":
                ok = "user" not in q or any(x["usuario"] == q["user"] for x in D["usuarios"])
                return self.reply([D["projnome"]] if ok else [])
            if page == "ws-getscreenconf.php":
                if q.get("projnome") == D["projnome"]:
                    return self.reply(project(IP))
                return self.reply("erro", ctype="text/plain")
            if page == "ws-cenarios.php":
                return self.reply(list(D["cenas"]))
            if page == "ws-apelido.php":
                return self.reply(D["apelidos"])
            if page == "ws-cenas.php" and self.command == "PUT":
                r = json.loads(body)
                D["cenas"][re.sub(r"\.cen$", "", r["name"])] = r["command"]
                save()
                return self.reply("OK", ctype="text/plain")
            if page == "ws-cenas.php":
                name = re.sub(r"\.cen$", "", q.get("name", ""))
                if name in D["cenas"]:
                    return self.reply(D["cenas"][name].replace("serverip", IP), ctype="text/plain; charset=utf-8")
                return self.reply("erro", 404, "text/plain")
            if page == "ws-moduloscadastrados.php":
                tipo = q.get("tipo", "TODOS")
                return self.reply([m for m in D["modulos"] if tipo in ("TODOS", m["tipo"])])
            if page == "ws-agendamento.php":
                return self.reply(dict(sorted(D["agendamentos"].items(), key=lambda kv: int(kv[0]))))
            if page == "ws-timer.php":
                return self.reply({"temporizadores": D["temporizadores"]})
            if page == "ws-sensores.php":
                return self.reply([{"tipo": s["tipo"], "apelido": s["apelido"]} for s in D["sensores"]])
        self.reply("not found", 404, "text/plain")

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.do_GET(self.rfile.read(n).decode("utf-8", "replace"))

    do_PUT = do_POST


def udp():
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind(("", 5001))
    while True:
        msg, peer = s.recvfrom(1024)
        if b"[HELLO]" in msg:
            log("UDP [HELLO] %s" % peer[0])
            s.sendto(("MYIP:%s;%-5.5s%s]" % (IP, D["tag"], D["projeto"]["nome"])).encode("utf-8"), peer)


if __name__ == "__main__":
    socketserver.ThreadingTCPServer.allow_reuse_address = socketserver.ThreadingTCPServer.daemon_threads = True
    tcp = socketserver.ThreadingTCPServer((IP, 5000), TCP)
    threading.Thread(target=tcp.serve_forever, daemon=True).start()
    if args.udp:
        threading.Thread(target=udp, daemon=True).start()
    web = ThreadingHTTPServer((IP, 80), HTTP)
    print("central stand-in %s on %s (HTTP 80, TCP 5000%s), log %s" % (D["projeto"]["nome"], IP, ", UDP 5001" if args.udp else "", LOGFILE), flush=True)
    try:
        web.serve_forever()
    except KeyboardInterrupt:
        pass
