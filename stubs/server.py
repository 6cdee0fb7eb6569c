"""Stand-in for an OAI-PMH repository, the Crossref works API and the DataCite DOIs API, on
127.0.0.1:8089, answering from the data in stubs/data/. Python 3 standard library only.

/oai: ListRecords (pages of 3 records with resumptionTokens, filtered by set) and GetRecord.
/crossref/works/<doi> and /datacite/dois/<doi>: the stored JSON of a known DOI, else 404.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse
from xml.sax.saxutils import escape

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
PAGE = 3

with open(os.path.join(DATA, "records.json")) as f:
    RECORDS = json.load(f)
with open(os.path.join(DATA, "dois.json")) as f:
    DOIS = json.load(f)


def record_xml(record):
    fields = "".join("<dc:%s>%s</dc:%s>" % (k, escape(v), k) for k, v in record["dc"].items())
    sets = "".join("<setSpec>%s</setSpec>" % escape(s) for s in record["sets"])
    return ("<record><header><identifier>%s</identifier>%s</header><metadata>"
            '<oai_dc:dc xmlns:oai_dc="http://www.openarchives.org/OAI/2.0/oai_dc/" '
            'xmlns:dc="http://purl.org/dc/elements/1.1/">%s</oai_dc:dc></metadata></record>'
            % (escape(record["identifier"]), sets, fields))


def oai(verb, body):
    return ('<?xml version="1.0" encoding="UTF-8"?>'
            '<OAI-PMH xmlns="http://www.openarchives.org/OAI/2.0/"><request verb="%s"/>%s</OAI-PMH>'
            % (escape(verb), body))


def error(verb, code, text):
    return oai(verb, '<error code="%s">%s</error>' % (code, escape(text)))


def list_records(q):
    token = q.get("resumptionToken")
    if token is not None:
        offset, _, set_spec = token.partition(":")
        if not offset.isdigit():
            return error("ListRecords", "badResumptionToken", "Unknown resumptionToken: " + token)
        offset = int(offset)
    else:
        offset, set_spec = 0, q.get("set", "")
    matching = [r for r in RECORDS if not set_spec or set_spec in r["sets"]]
    page = "".join(record_xml(r) for r in matching[offset:offset + PAGE])
    if offset + PAGE < len(matching):
        page += "<resumptionToken>%d:%s</resumptionToken>" % (offset + PAGE, escape(set_spec))
    elif token is not None:
        page += "<resumptionToken/>"
    return oai("ListRecords", "<ListRecords>%s</ListRecords>" % page)


def get_record(q):
    for r in RECORDS:
        if r["identifier"] == q.get("identifier"):
            return oai("GetRecord", "<GetRecord>%s</GetRecord>" % record_xml(r))
    return error("GetRecord", "idDoesNotExist", "No record %s" % q.get("identifier"))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, content_type, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.split("/", 3)
        if url.path == "/oai":
            q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            verb = q.get("verb")
            if verb == "ListRecords":
                text = list_records(q)
            elif verb == "GetRecord":
                text = get_record(q)
            else:
                text = error(str(verb), "badVerb", "Unsupported verb")
            self.answer(200, "text/xml; charset=utf-8", text)
        elif len(parts) == 4 and (parts[1], parts[2]) in (("crossref", "works"), ("datacite", "dois")):
            found = DOIS[parts[1]].get(unquote(parts[3]))
            if found is None:
                self.answer(404, "application/json", json.dumps({"errors": [{"status": "404", "title": "Not found"}]}))
            else:
                self.answer(200, "application/json", json.dumps(found))
        else:
            self.answer(404, "text/plain", "Not found")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8089), Handler).serve_forever()
