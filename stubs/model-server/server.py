#!/usr/bin/env python3
"""A stand-in for an OpenAI-compatible chat API, for runs and tests without a model provider.

    python3 server.py PORT REPLIES_DIR

Serves POST /v1/chat/completions on 127.0.0.1:PORT (0 picks a free port; the port it took is
printed on its first line of output), plain JSON or, with "stream": true, server-sent events.
Each file in REPLIES_DIR is one reply: its first line is a regular expression, the rest is the
answer's text. A request is answered with the first file, by name, whose expression matches the
request's messages (each "role: content", joined by newlines); with no match the answer is empty.
The folder is read again on every request, and the stand-in holds no replies of its own.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path


def message_text(messages):
    def content(value):
        if isinstance(value, list):
            return "\n".join(part.get("text", "") for part in value if isinstance(part, dict))
        return value or ""
    return "\n".join(f"{m.get('role', '')}: {content(m.get('content'))}" for m in messages)


def reply_for(folder, text):
    for path in sorted(Path(folder).iterdir()):
        if not path.is_file():
            continue
        pattern, _, answer = path.read_text(encoding="utf-8").partition("\n")
        if re.search(pattern, text, re.S):
            return answer
    return ""


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") not in ("/v1/chat/completions", "/chat/completions"):
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        answer = reply_for(self.server.replies, message_text(body.get("messages", [])))
        model = body.get("model", "stub")
        base = {"id": "stub", "created": int(time.time()), "model": model}
        usage = {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0}
        if not body.get("stream"):
            self.send_json(200, dict(base, object="chat.completion", usage=usage, choices=[
                {"index": 0, "message": {"role": "assistant", "content": answer}, "finish_reason": "stop"}]))
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()

        def event(delta, finish=None, **extra):
            chunk = dict(base, object="chat.completion.chunk", choices=[
                {"index": 0, "delta": delta, "finish_reason": finish}], **extra)
            self.wfile.write(f"data: {json.dumps(chunk)}\n\n".encode())
            self.wfile.flush()

        event({"role": "assistant", "content": ""})
        for piece in answer.splitlines(keepends=True):
            event({"content": piece})
        event({}, "stop", usage=usage)
        self.wfile.write(b"data: [DONE]\n\n")

    def send_json(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: server.py PORT REPLIES_DIR")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.replies = sys.argv[2]
    print(f"listening on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
