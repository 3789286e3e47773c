#!/usr/bin/env python3
# Stands in for the maker's server: main/update/audio configs, media and APK files, feedback and crash-log uploads.
import argparse
import email.parser
import email.policy
import hashlib
import json
import mimetypes
import os
import re
import shutil
import subprocess
import sys
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TAGS = ("update", "audio")  # the config tags the app's handler factory knows
mimetypes.add_type("application/vnd.android.package-archive", ".apk")


class Lang:
    """Picks the text of one language from {"en": ..., "zh_tw": ...}; notes whether that language was held."""

    def __init__(self, tag):
        self.tag, self.held = tag, tag == "en"

    def __call__(self, text):
        if not isinstance(text, dict):
            return text
        if self.tag in text:
            self.held = True
            return text[self.tag]
        return text["en"]


class Data:
    def __init__(self, root):
        self.root, self.files, self.cache = root, os.path.join(root, "files"), {}

    def load(self, name):
        path = os.path.join(self.root, name)
        if not os.path.exists(path):
            return None
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def generate(self):
        """Makes the media listed in media.json with ffmpeg, and the APK named in update.json, when missing."""
        os.makedirs(self.files, exist_ok=True)
        for name, source in (self.load("media.json") or {}).items():
            out = os.path.join(self.files, name)
            if not os.path.exists(out):
                subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-frames:v", "1",
                                "-ac", "1", "-b:a", "48k", "-map_metadata", "-1", "-fflags", "+bitexact", out],
                               check=True)
        update = self.load("update.json")
        if update and not os.path.exists(os.path.join(self.files, update["apk_file"])):
            with zipfile.ZipFile(os.path.join(self.files, update["apk_file"]), "w") as z:
                z.writestr(zipfile.ZipInfo("version.txt", (2020, 1, 1, 0, 0, 0)),
                           "versionCode=%d\nversionName=%s\n" % (update["apk_version_code"], update["apk_version_name"]))

    def info(self, name):
        """md5, size, duration (ms, 0 when ffprobe gives none) and mtime of a held file, or None."""
        path = os.path.join(self.files, os.path.basename(name))
        if not os.path.isfile(path):
            return None
        st = os.stat(path)
        key = (path, st.st_mtime_ns, st.st_size)
        if key not in self.cache:
            md5 = hashlib.md5()
            with open(path, "rb") as f:
                for block in iter(lambda: f.read(1 << 16), b""):
                    md5.update(block)
            duration = 0
            if shutil.which("ffprobe"):
                out = subprocess.run(["ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                                      path], capture_output=True, text=True).stdout.strip()
                if re.fullmatch(r"[0-9.]+", out):
                    duration = int(float(out) * 1000)
            self.cache[key] = {"md5": md5.hexdigest(), "size": st.st_size, "duration": duration,
                               "mtime": st.st_mtime}
        return self.cache[key]

    def build(self, tag, base, lang):
        """Returns (config, mtimes of its inputs) or None when the data folder holds no such config."""
        cfg = self.load(tag + ".json")
        if cfg is None:
            return None
        mtimes = [os.path.getmtime(os.path.join(self.root, tag + ".json"))]

        def held(name):
            i = self.info(name)
            if i:
                mtimes.append(i["mtime"])
            return i

        if tag == "update":
            apk = held(cfg["apk_file"])
            return {"apk_version_code": cfg["apk_version_code"], "apk_version_name": cfg["apk_version_name"],
                    "gp_url": cfg["gp_url"],
                    "update_list": [{"update_type": r["update_type"], "target_version": r["target_version"],
                                     "target_country": r["target_country"], "tip_title": lang(r["tip_title"]),
                                     "tip_content": lang(r["tip_content"])} for r in cfg["update_list"]],
                    "abi_list": [{"abi": abi, "apk_url": base + "/files/" + cfg["apk_file"], "apk_md5": apk["md5"]}
                                 for abi in cfg["abis"]] if apk else []}, mtimes

        def cover(name):
            i = held(name)
            return (base + "/files/" + name, i["md5"]) if i else ("", "")

        def categories(lst):
            out = []
            for order, c in enumerate(lst):
                items = []
                for it in c["items"]:
                    i = held(it["file"])
                    if i:
                        items.append({"audio_name": lang(it["name"]), "audio_fmt": os.path.splitext(it["file"])[1][1:],
                                      "audio_url": base + "/files/" + it["file"], "audio_md5": i["md5"],
                                      "audio_size": i["size"], "audio_duration": i["duration"],
                                      "audio_meter": it.get("meter", 0)})
                (cover_url, cover_md5), (list_url, list_md5) = cover(c["cover"]), cover(c["list_cover"])
                out.append({"category_id": c["id"], "category_order": order, "category_name": lang(c["name"]),
                            "category_cover_url": cover_url, "category_cover_md5": cover_md5,
                            "category_audio_list_cover_url": list_url, "category_audio_list_cover_md5": list_md5,
                            "audio_list": items})
            return out

        return {"music_category": categories(cfg["music"]), "effect_category": categories(cfg["effect"])}, mtimes

    def main_config(self, base):
        configs = []
        for tag in TAGS:
            built = self.build(tag, base, Lang("en"))
            if built:
                # yyyyMMddHHmm (UTC) of the newest input, so the version rises whenever the data changes
                version = time.strftime("%Y%m%d%H%M", time.gmtime(max(built[1])))
                configs.append({"tag": tag, "version": version, "url": base + "/config/" + tag})
        return {"check_time": self.load("main.json")["check_time"], "config_list": configs}


class Handler(BaseHTTPRequestHandler):
    data = None
    received = None

    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.reply(404, "Not Found", "text/plain; charset=utf-8")

    def do_GET(self):
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        path = self.path.split("?")[0]
        m = re.fullmatch(r"/config/(\w+)/([a-z]+(?:_[a-z0-9]+)?)", path)
        if path == "/config/main":
            return self.reply(200, self.data.main_config(base))
        if m and m.group(1) in TAGS:
            # the asked tag, then its language alone (es_mx -> es); the app itself then asks for en
            for tag in dict.fromkeys([m.group(2), m.group(2).split("_")[0]]):
                lang = Lang(tag)
                built = self.data.build(m.group(1), base, lang)
                if built and lang.held:
                    return self.reply(200, built[0])
            return self.not_found()
        if path == "/privacy":
            with open(os.path.join(self.data.root, "privacy.html"), "rb") as f:
                return self.reply(200, f.read(), "text/html; charset=utf-8")
        name = path[len("/files/"):]
        if path.startswith("/files/") and name == os.path.basename(name) and self.data.info(name):
            file = os.path.join(self.data.files, name)
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(name)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(os.path.getsize(file)))
            self.end_headers()
            with open(file, "rb") as f:
                shutil.copyfileobj(f, self.wfile)
            return
        self.not_found()

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        chunks = []
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return b"".join(chunks)
            chunks.append(self.rfile.read(size))
            self.rfile.readline()

    def do_POST(self):
        # kind -> (text fields, file parts) the app always sends (EmailManager.sendFeedback, CrashLogUploader)
        path = self.path.split("?")[0]
        needs = {"/feedback": (("type", "email", "title", "content"), ()),
                 "/crash": (("product", "version", "lan", "country"), ("file",))}.get(path)
        if needs is None:
            return self.not_found()
        ctype = self.headers.get("Content-Type", "")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + self.body())
        if not msg.is_multipart():
            return self.reply(400, {"code": 1, "msg": "multipart/form-data expected"})
        fields, files = {}, {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if part.get_filename() is None:
                fields[name] = part.get_payload(decode=True).decode("utf-8", "replace")
            else:
                files[name] = (os.path.basename(part.get_filename()) or name, part.get_payload(decode=True))
        missing = [k for k in needs[0] if k not in fields] + [k for k in needs[1] if k not in files]
        if missing:
            return self.reply(400, {"code": 1, "msg": "missing " + ", ".join(missing)})
        saved = os.path.join(path[1:], time.strftime("%Y%m%d-%H%M%S-") + "%06d" % (time.time() % 1 * 1e6))
        folder = os.path.join(self.received, saved)
        os.makedirs(folder)
        with open(os.path.join(folder, "fields.json"), "w", encoding="utf-8") as f:
            json.dump(fields, f, ensure_ascii=False, indent=1)
        for name, (filename, content) in files.items():
            with open(os.path.join(folder, name + "-" + filename), "wb") as f:
                f.write(content)
        self.reply(200, {"code": 0, "msg": "ok", "saved": saved,
                         "files": {name: len(content) for name, (_, content) in files.items()}})


def main():
    p = argparse.ArgumentParser(description="Local stand-in for the app's config and upload server.")
    p.add_argument("--port", type=int, default=int(os.environ.get("ONECUT_SERVER_PORT", 8765)))
    p.add_argument("--data", default=os.path.join(HERE, "data"))
    p.add_argument("--received", default=os.environ.get("ONECUT_SERVER_RECEIVED", os.path.join(HERE, "received")))
    args = p.parse_args()
    Handler.data = Data(os.path.abspath(args.data))
    Handler.received = os.path.abspath(args.received)
    Handler.data.generate()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("serving %s on http://127.0.0.1:%d, keeping uploads in %s" % (args.data, args.port, args.received),
          file=sys.stderr)
    server.serve_forever()


if __name__ == "__main__":
    main()
