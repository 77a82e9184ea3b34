#!/usr/bin/env python3
"""Makes the dictionary tables XXdata, their indexes XXidx and lc000 in src/main/res/raw.

Sources (Debian packages): wbritish, rime-data-cangjie5, rime-data-jyut6ping3,
rime-data-luna-pinyin, rime-data-stroke; use counts come from rime-data-jyut6ping3's
essay-cantonese.txt. Run from anywhere: python3 tools/make_raw_data.py
A table is 8 zero bytes, maxInp and maxWord (uint16 LE), then fixed records of key and word,
zero padded, sorted by key. An index holds, per first key, the 1-based first and last record
whose key starts with it (0 and 0 for none).
"""
import os, re, struct

DICT = '/usr/share/dict/british-english'
RIME = '/usr/share/rime-data/'
RAW = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'raw')
MAX_ENGLISH = 13      # longest English word kept; each table's records are as wide as the longest
LC_BYTES = 28000      # size limit of lc000
KEYS8 = '23456789'
KEYS15 = 'ABCDEFGHIJKLMNO'
GROUPS15 = ['QW', 'ER', 'TY', 'UI', 'OP', 'AS', 'DF', 'GH', 'JK', 'L', 'Z', 'XC', 'VB', 'NM']
PEN = {'h': '2', 's': '3', 'n': '4', 'p': '5', 'z': '6'}   # 一 丨 丶 丿 乛, the stroke keys' order


def stroke_code8(word):   # M8.strokeCode8
    out = ''
    for c in word.upper():
        if 'A' <= c <= 'Z':
            out += str(2 + (ord(c) - 65) // 3) if c <= 'O' else '7' if c <= 'S' else '8' if c <= 'V' else '9'
        else:
            out += '1'
    return out


def stroke_code15(word):   # M8.strokeCode15
    return ''.join(chr(65 + i) for c in word.upper() for i, g in enumerate(GROUPS15) if c in g)


def big5_han(t):
    if len(t) != 1 or not ('\u4e00' <= t <= '\u9fff' or '\uf900' <= t <= '\ufaff'):
        return False
    try:
        t.encode('big5')
        return True
    except UnicodeError:
        return False


def rime(name):   # (text, code, percent) rows after the header of a rime dict.yaml
    body = False
    for line in open(RIME + name, encoding='utf-8'):
        line = line.rstrip('\n')
        if not body:
            body = line == '...'
            continue
        if not line or line.startswith('#'):
            continue
        cols = line.split('\t')
        code = cols[1].split() if len(cols) > 1 else []
        if len(code) == 2 and code[1].endswith('%'):   # a weight written into the code column
            cols[2:] = code[1:]
            code = code[:1]
        pct = float(cols[2].rstrip('%')) if len(cols) > 2 and cols[2].endswith('%') else 100.0
        yield cols[0], ' '.join(code), pct


def write(name, recs, keys, fmt):
    # recs: (key, word, weight); sorted by key, then the heavier first
    best = {}
    for k, w, p in recs:
        best[k, w] = max(p, best.get((k, w), p))
    recs = sorted(best.items(), key=lambda r: (r[0][0], -r[1], r[0][1]))
    recs = [(k.encode('ascii'), w.encode('utf-8')) for (k, w), p in recs]
    inp = max(len(k) for k, w in recs)
    word = max(len(w) for k, w in recs)
    with open(os.path.join(RAW, name + 'data'), 'wb') as f:
        f.write(bytes(8) + struct.pack('<HH', inp, word))
        for k, w in recs:
            f.write(k.ljust(inp, b'\0') + w.ljust(word, b'\0'))
    idx = b''
    for c in keys:
        n = [i + 1 for i, (k, w) in enumerate(recs) if k[:1] == c.encode()]
        idx += struct.pack(fmt, n[0], n[-1]) if n else struct.pack(fmt, 0, 0)
    with open(os.path.join(RAW, name + 'idx'), 'wb') as f:
        f.write(idx)
    assert fmt == '<ii' or len(recs) <= 65535, name
    print(name, len(recs), 'records of', inp, '+', word)


def main():
    freq = {}
    for line in open(RIME + 'essay-cantonese.txt', encoding='utf-8'):
        t, n = line.rstrip('\n').split('\t')
        freq[t] = int(n)

    words = [w for w in open(DICT, encoding='utf-8').read().split() if re.fullmatch('[a-z]{1,%d}' % MAX_ENGLISH, w)]
    write('en8', [(stroke_code8(w), w, 0) for w in words], KEYS8, '<ii')
    write('en15', [(stroke_code15(w), w, 0) for w in words], KEYS15, '<ii')

    def table(rows):   # one-character Big5 rows with a plain letter code, weighted by use
        return [(c, t, freq.get(t, 0) * p) for t, c, p in rows if big5_han(t) and re.fullmatch('[a-z]+', c)]
    cn = table((t, re.sub('[1-6]$', '', c), p) for t, c, p in rime('jyut6ping3.chars.dict.yaml'))
    ph = table(rime('luna_pinyin.dict.yaml'))
    # z is no Cangjie key (the 15-key layout has none for it)
    cj = [r for r in table(rime('cangjie5.dict.yaml')) if 'z' not in r[0]]
    qk = [(c[0] + c[-1] if len(c) > 1 else c, t, p) for c, t, p in cj]
    pen, seen = [], set()
    for c, t, p in table(rime('stroke.dict.yaml')):
        # M8 looks up only the first five strokes: another stroke order that starts the same
        # would list the character twice.
        if (t, c[:5]) not in seen:
            seen.add((t, c[:5]))
            pen.append((c, t, p))
    for name, rows in (('cn', cn), ('qk', qk), ('ph', ph), ('cj', cj)):
        write(name + '8', [(stroke_code8(c), t, p) for c, t, p in rows], KEYS8, '<HH')
        write(name + '15', [(stroke_code15(c), t, p) for c, t, p in rows], KEYS15, '<HH')
    write('pen', [(''.join(PEN[s] for s in c), t, p) for c, t, p in pen], KEYS8, '<HH')

    # lc000: the two-character words of the dictionaries, most used first, grouped by their
    # first character, until the file reaches LC_BYTES or 4,096 lines.
    pairs = set()
    for name in ('jyut6ping3.words.dict.yaml', 'jyut6ping3.phrase.dict.yaml', 'luna_pinyin.dict.yaml'):
        pairs.update(t for t, c, p in rime(name) if len(t) == 2 and big5_han(t[0]) and big5_han(t[1]))
    lines, size = {}, 0
    for t in sorted(pairs, key=lambda t: (-freq.get(t, 0), t)):
        cost = 3 if t[0] in lines else 7
        if not freq.get(t) or size + cost > LC_BYTES or (cost == 7 and len(lines) == 4096):
            continue
        lines[t[0]] = lines.get(t[0], t[0]) + t[1]
        size += cost
    with open(os.path.join(RAW, 'lc000'), 'w', encoding='utf-8', newline='\n') as f:
        f.write(''.join(lines[c] + '\n' for c in sorted(lines)))
    print('lc000', len(lines), 'lines,', size, 'bytes')


if __name__ == '__main__':
    main()
