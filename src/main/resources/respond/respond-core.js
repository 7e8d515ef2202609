/*
 * respond-core.js: the shared core of Respond. It splits a reviewers' letter into points, keeps
 * their statuses and notes in the project's file, and builds the view and the response table.
 *
 * The file is plain Markdown-like text:
 *
 *   ---
 *   respond: 1
 *   next: 3
 *   ---
 *
 *   # Round 1
 *   date: 2024-05-01
 *
 *   > Dear Dr. Rivera,
 *   >
 *   > Thank you for your submission.
 *
 *   ## R1: Reviewer 1
 *
 *   ### R1.1 (p1)
 *   status: change
 *   where: p. 4, l. 12
 *   note: Rephrased.
 *
 *   > The abstract overstates the findings.
 *
 *   # Comments
 *
 *   ## 7
 *   status: done
 *
 * Every line of letter text is quoted with "> " (a lone ">" separates paragraphs), so no text can
 * pass for markup. One-line values (title, where, note, date, comment id) escape "\" and line
 * breaks. The label in a point's heading is for reading only; the id in parentheses is what counts.
 * "next" is the number of the next point id.
 */
(function () {
  "use strict";

  var STATUSES = ["open", "change", "no-change", "discuss", "done"];
  var DONE = ["done", "no-change"];

  var STRINGS = {
    en: {
      cancel: "Cancel",
      clearLetter: "Clear letter",
      clearLetterConfirm: "Remove every round of the letter with its statuses and notes? Document comments stay.",
      close: "Close",
      commentsEmpty: "The document has no comments.",
      contact: "Contact",
      copiedTable: "Copied",
      copyTable: "Copy table",
      copyTableHint: "Copy every point and comment with its status and answer, ready to paste into your response letter or a spreadsheet.",
      delete: "Delete",
      deleteConfirm: "Delete this manuscript? This cannot be undone.",
      documentMissing: "The document can no longer be found. Open it again.",
      documentOpen: "Open document",
      documentPrivacy: "The document is read on this device and never leaves it.",
      documentRead: "Comments read from the document.",
      documentReread: "Read again",
      documentTitle: "Document comments",
      documentUnreadable: "This document could not be read. Choose a Word document (.docx).",
      emptyBody: "Paste the reviewers' letter to split it into points, or open your manuscript to list its comments. Then mark each one as you answer it.",
      emptyTitle: "Answer your reviewers, point by point",
      familyApps: "More apps for research",
      familyDownload: "Download",
      familyGooglePlay: "Google Play",
      familyLatexLineAndroidPc: "Write LaTeX on Android and PC.",
      familyLatexName: "LaTeX Editor",
      familyMendeleyLine: "Your Mendeley library on the go.",
      familyMendeleyName: "Mendeley Companion",
      familyOpen: "Open",
      familyReadLine: "Read papers and keep your notes.",
      familyReadName: "Paper Reader",
      familyScoutLine: "Find the literature that matters to you.",
      familyScoutName: "Literature Scout",
      familyZoteroLine: "Your Zotero library on the go.",
      familyZoteroName: "Zotero Companion",
      letterNextRound: "Paste the next round",
      letterPlaceholder: "Paste the decision letter: the editor's text and each reviewer's comments.",
      letterPrivacy: "The letter stays on this device.",
      letterTitle: "Reviewers' letter",
      manuscripts: "Manuscripts",
      mergeLines: "Merge with previous",
      mergeWithPrevious: "Merge with previous point",
      more: "More",
      newFromDocument: "Open a document",
      newFromLetter: "Paste a letter",
      newManuscript: "New manuscript",
      no_document: "No document yet",
      no_document_desc: "Open the manuscript's Word document to list its comments.",
      notePlaceholder: "Your answer",
      openSample: "Try the sample",
      open_document: "Open document",
      paste: "Paste",
      pasteAnotherRound: "Paste another round",
      pasteFromClipboard: "Paste from clipboard",
      pasteLetter: "Paste letter",
      pointNote: "Add your answer",
      privacyPolicy: "Privacy policy",
      rename: "Rename",
      renameTitle: "Rename manuscript",
      replaceLetter: "Paste a new round",
      resolvedInWord: "Resolved in Word",
      sampleNote: "A sample with an invented letter and document.",
      sampleTitle: "Sample manuscript",
      sectionLetter: "Editor's letter",
      settings: "Settings",
      shareUsage: "Share anonymous usage statistics",
      splitAsk: "Split in two",
      splitInTwo: "Split in two",
      splitLetter: "Split into points",
      status: "Status",
      "status.open": "Open",
      "status.change": "Change",
      "status.no-change": "No change",
      "status.discuss": "Discuss",
      "status.done": "Done",
      terms: "Terms of use",
      untitled: "Untitled",
      updateAction: "Update",
      updateAvailableBody: "Version %@ is available.",
      updateAvailableTitle: "Update available",
      updateLater: "Later",
      updateRequiredBody: "This version is no longer supported. Update to keep working.",
      updateRequiredTitle: "Update required",
      // Used by this script.
      editorTitle: "Editor",
      reviewerTitle: "Reviewer {n}",
      roundTitle: "Round {n}",
      progress: "{done} of {total} done",
      pasteSummary: "Split into {points} from {reviewers}.",
      letterSummary: "{points} from {reviewers}",
      "points.one": "{n} point",
      "points.other": "{n} points",
      "reviewers.one": "{n} reviewer",
      "reviewers.other": "{n} reviewers",
      tableLabel: "Point",
      tablePlace: "Where",
      tableText: "Comment",
      tableStatus: "Status",
      tableNote: "Answer",
    },
    // The right-to-left languages hold the first screens' strings; the rest stay English.
    ar: {
      cancel: "إلغاء",
      delete: "حذف",
      emptyTitle: "أجب عن المراجعين نقطةً نقطة",
      manuscripts: "المخطوطات",
      newFromDocument: "افتح مستندًا",
      newFromLetter: "الصق رسالة",
      newManuscript: "مخطوطة جديدة",
      openSample: "جرّب المثال",
      settings: "الإعدادات",
      shareUsage: "مشاركة إحصاءات استخدام مجهولة",
    },
    he: {
      cancel: "ביטול",
      delete: "מחיקה",
      emptyTitle: "ענו לסוקרים, נקודה אחר נקודה",
      manuscripts: "כתבי יד",
      newFromDocument: "פתחו מסמך",
      newFromLetter: "הדביקו מכתב",
      newManuscript: "כתב יד חדש",
      openSample: "נסו את הדוגמה",
      settings: "הגדרות",
      shareUsage: "שיתוף נתוני שימוש אנונימיים",
    },
    ur: {
      cancel: "منسوخ کریں",
      delete: "حذف کریں",
      emptyTitle: "جائزہ کاروں کو نکتہ بہ نکتہ جواب دیں",
      manuscripts: "مسودات",
      newFromDocument: "دستاویز کھولیں",
      newFromLetter: "خط چسپاں کریں",
      newManuscript: "نیا مسودہ",
      openSample: "نمونہ آزمائیں",
      settings: "ترتیبات",
      shareUsage: "گمنام استعمال کے اعداد و شمار شیئر کریں",
    },
  };

  function texts(language) {
    return Object.assign({}, STRINGS.en, STRINGS[language]);
  }

  /** The string [key] of [language] with each {name} replaced from [vars]. */
  function say(language, key, vars) {
    var text = texts(language)[key] || STRINGS.en[key] || key;
    return text.replace(/\{(\w+)\}/g, function (all, name) {
      return vars && name in vars ? String(vars[name]) : all;
    });
  }

  function count(language, key, n) {
    return say(language, key + (n === 1 ? ".one" : ".other"), { n: n });
  }

  // ---------------------------------------------------------------- the file

  function escape(value) {
    return String(value).replace(/\\/g, "\\\\").replace(/\n/g, "\\n").replace(/\r/g, "\\r");
  }

  function unescape(value) {
    return value.replace(/\\(.)/g, function (all, c) {
      return c === "n" ? "\n" : c === "r" ? "\r" : c;
    });
  }

  /**
   * The file as {rows, next, rounds, marks}: rounds hold {round, date, intro, sections}, sections
   * {key, title, points}, points {id, status, where, note, paras}; marks {id, status, note}.
   */
  function parse(file) {
    var lines = String(file || "").split(/\r?\n/);
    var doc = { rows: 0, next: 1, rounds: [], marks: [] };
    var i = 0, m;
    if (lines[0] === "---") {
      for (i = 1; i < lines.length && lines[i] !== "---"; i++) {
        if ((m = /^next: (\d+)$/.exec(lines[i]))) doc.next = Number(m[1]);
      }
      doc.rows = Math.min(i + 1, lines.length);
      i = doc.rows;
    }
    // Quoted lines gather in .quoted ("" for a paragraph break) and become paragraphs at the end.
    var round = null, section = null, item = null, quoted = null, inComments = false;
    for (; i < lines.length; i++) {
      var line = lines[i];
      if ((m = /^# Round (\d+)$/.exec(line))) {
        round = { round: Number(m[1]), date: "", quoted: [], sections: [] };
        doc.rounds.push(round);
        section = item = null;
        quoted = round.quoted;
        inComments = false;
      } else if (line === "# Comments") {
        round = section = item = quoted = null;
        inComments = true;
      } else if (inComments && (m = /^## (.*)$/.exec(line))) {
        item = { id: unescape(m[1]), status: "open", note: "" };
        doc.marks.push(item);
      } else if (round && (m = /^## ([^:\s]+): (.*)$/.exec(line))) {
        section = { key: m[1], title: unescape(m[2]), points: [] };
        round.sections.push(section);
        item = quoted = null;
      } else if (section && (m = /^### .* \((.+)\)$/.exec(line))) {
        item = { id: m[1], status: "open", where: "", note: "", quoted: [] };
        section.points.push(item);
        quoted = item.quoted;
      } else if ((m = /^(status|where|note|date): (.*)$/.exec(line))) {
        if (m[1] === "date") {
          if (round && !section) round.date = unescape(m[2]);
        } else if (item) {
          item[m[1]] = m[1] === "status" ? normalStatus(m[2]) : unescape(m[2]);
        }
      } else if (quoted && (line === ">" || line.slice(0, 2) === "> ")) {
        quoted.push(line.slice(2));
      }
    }
    doc.rounds.forEach(function (r) {
      r.intro = paragraphs(r.quoted);
      r.sections.forEach(function (s) {
        s.points.forEach(function (p) { p.paras = paragraphs(p.quoted); });
      });
    });
    doc.rounds.sort(function (a, b) { return a.round - b.round; });
    // "next" stays past every id in the file.
    eachPoint(doc, function (p) {
      var n = /^p(\d+)$/.exec(p.id);
      if (n && Number(n[1]) >= doc.next) doc.next = Number(n[1]) + 1;
    });
    return doc;
  }

  function normalStatus(status) {
    return STATUSES.indexOf(status) >= 0 ? status : "open";
  }

  function quote(out, paras) {
    paras.forEach(function (para, k) {
      if (k) out.push(">");
      para.split("\n").forEach(function (line) { out.push(line ? "> " + line : ">"); });
    });
  }

  function write(doc) {
    var out = ["---", "respond: 1", "next: " + doc.next, "---"];
    doc.rounds.forEach(function (r) {
      out.push("", "# Round " + r.round);
      if (r.date) out.push("date: " + escape(r.date));
      if (r.intro.length) {
        out.push("");
        quote(out, r.intro);
      }
      r.sections.forEach(function (s) {
        out.push("", "## " + s.key + ": " + escape(s.title));
        s.points.forEach(function (p, k) {
          out.push("", "### " + s.key + "." + (k + 1) + " (" + p.id + ")", "status: " + p.status);
          if (p.where) out.push("where: " + escape(p.where));
          if (p.note) out.push("note: " + escape(p.note));
          if (p.paras.length) {
            out.push("");
            quote(out, p.paras);
          }
        });
      });
    });
    if (doc.marks.length) {
      out.push("", "# Comments");
      doc.marks.forEach(function (m) {
        out.push("", "## " + escape(m.id), "status: " + m.status);
        if (m.note) out.push("note: " + escape(m.note));
      });
    }
    return out.join("\n") + "\n";
  }

  function eachPoint(doc, visit) {
    doc.rounds.forEach(function (r) {
      r.sections.forEach(function (s) {
        s.points.forEach(function (p, k) { visit(p, s, k, r); });
      });
    });
  }

  /** The point with [id] as {point, section, index}, or null. */
  function find(doc, id) {
    var found = null;
    eachPoint(doc, function (p, s, k) {
      if (!found && p.id === id) found = { point: p, section: s, index: k };
    });
    return found;
  }

  // ---------------------------------------------------------------- the letter

  // What may follow a heading: nothing, or ":" / "." / a spaced dash and the first line of its text.
  var REST = /(?:(?:\s*[:.]|\s+[-–—](?=\s|$))\s*(.*))?$/.source;
  var TO_AUTHORS = /(?:\s+(?:to|for)\s+(?:the\s+)?authors?)?/.source;
  var REVIEWER = new RegExp(/^(?:comments?\s+(?:from|of|by)\s+)?(?:the\s+)?(reviewer|referee)\s*(?:#|no\.?|number)?/.source +
    /\s*:?\s*#?\s*(\d{1,2}|[IVX]{2,4}|[A-Z])\b(?:['’]s)?(?:\s*\([^)]*\))?(?:\s+(?:comments?|remarks|report))?/.source +
    TO_AUTHORS + REST, "i");
  var EDITOR = new RegExp(/^(?:comments?\s+(?:from|of|by)\s+)?(?:the\s+)?/.source +
    /(?:(associate|handling|academic|guest|section|senior)\s+)?editor(?:['’]s|s['’])?(?:\s+(?:comments?|remarks|notes?))?/.source +
    TO_AUTHORS + REST, "i");
  var NUMBERED = /^(?:\d{1,3}[.)]|\(\d{1,3}\))(?:\s+(.*))?$/;
  var BULLET = /^[-*•–·▪◦]\s+(.*)$/;

  function capital(word) {
    return word.charAt(0).toUpperCase() + word.slice(1).toLowerCase();
  }

  /** The section a heading line opens, as {key, title, rest}, or null. */
  function heading(line, language) {
    var bare = line.replace(/^[#*_\s]+/, "").replace(/[*_\s]+$/, "");
    if (bare.length > 90) return null;
    var m = REVIEWER.exec(bare);
    // A lower-case letter is a word ("Reviewers:"), not a reviewer's name.
    if (m && !/^[a-z]$/.test(m[2])) {
      var n = m[2].toUpperCase();
      return { key: "R" + n, title: capital(m[1]) + " " + n, rest: m[3] || "" };
    }
    m = EDITOR.exec(bare);
    if (m) {
      var title = say(language, "editorTitle");
      return { key: "E", title: m[1] ? capital(m[1]) + " " + title.toLowerCase() : title, rest: m[2] || "" };
    }
    return null;
  }

  /** A list marker on a trimmed line: {kind, rest}, or null. */
  function marker(line) {
    var m = NUMBERED.exec(line);
    if (m) return { kind: "number", rest: m[1] || "" };
    m = BULLET.exec(line);
    return m ? { kind: "bullet", rest: m[1] } : null;
  }

  /** A short line that only announces what follows, such as "Minor comments:". */
  function caption(line) {
    return line.length <= 50 &&
      /^[^.?!]*\b(?:comments?|remarks|points|issues|concerns|questions|suggestions|revisions)\b[^.?!]*$/i.test(line) &&
      (/:$/.test(line) || line.split(/\s+/).length <= 5);
  }

  /** Trimmed lines grouped into paragraphs at blank lines. */
  function paragraphs(lines) {
    var paras = [], current = [];
    lines.concat([""]).forEach(function (line) {
      if (line) current.push(line);
      else if (current.length) {
        paras.push(current.join("\n"));
        current = [];
      }
    });
    return paras;
  }

  /**
   * A section's lines as points, each a list of paragraphs: one point per item of its list
   * (numbered or bulleted, whichever comes first), or per paragraph when it has no list.
   */
  function pointsOf(lines) {
    var kind = null;
    lines.some(function (line) { var m = marker(line); return (kind = m && m.kind); });
    var items = [], current = null;
    lines.forEach(function (line) {
      var m = kind && marker(line);
      if (m && m.kind === kind) items.push((current = { marked: true, lines: [m.rest] }));
      else if (!kind && !line) current = null;
      else if (current) current.lines.push(line);
      else items.push((current = { marked: false, lines: [line] }));
    });
    return items.map(function (item) {
      var keep = item.lines;
      // Announcing lines belong to no point; an item's own first line always stays.
      while (keep.length > (item.marked ? 1 : 0) && (!keep[keep.length - 1] || caption(keep[keep.length - 1]))) keep.pop();
      while (!item.marked && keep.length && (!keep[0] || caption(keep[0]))) keep.shift();
      return paragraphs(keep);
    }).filter(function (paras) { return paras.length > 0; });
  }

  // Each kind of place: how a letter names it, and how a point shows it.
  var PLACES = [
    { find: [/\b(?:pages?|pp?\.|pg\.?)\s*(\d+)(?:\s*[-–]\s*(\d+))?/i], one: "p. ", range: "pp. " },
    { find: [/\b(?:lines?|ll?\.|ln\.?)\s*(\d+)(?:\s*[-–]\s*(\d+))?/i, /\bL(\d{2,})(?:\s*[-–]\s*L?(\d+))?/],
      one: "l. ", range: "ll. " },
    { find: [/\b(?:sections?|sec\.)\s*(\d+(?:\.\d+)*)/i], one: "Section " },
    { find: [/\bfig(?:ures?|s?\.|s)?\s*(S?\d+[a-z]?)\b/i], one: "Figure " },
    { find: [/\btables?\s*(S?\d+)\b/i], one: "Table " },
    { find: [/\b(?:equations?|eqs?\.?)\s*\(?(\d+)\)?/i], one: "Eq. " },
  ];

  /** The places in the manuscript a text names, e.g. "p. 4, l. 12"; "" when none. */
  function placeOf(text) {
    var line = text.replace(/\s+/g, " ");
    return PLACES.map(function (place) {
      var m = null;
      place.find.some(function (find) { return (m = find.exec(line)); });
      if (!m) return "";
      return m[2] ? place.range + m[1] + "–" + m[2] : place.one + m[1];
    }).filter(Boolean).join(", ");
  }

  /** The letter as {intro, sections}; sections hold {key, title, points: [paras]}. */
  function splitLetter(letter, language) {
    var lines = letter.replace(/\r\n?/g, "\n").split("\n").map(function (line) {
      return line.replace(/\u00a0/g, " ").trim();
    });
    var intro = [], sections = [], current = null;
    lines.forEach(function (line) {
      var h = line && heading(line, language);
      if (h) {
        current = sections.filter(function (s) { return s.key === h.key; })[0];
        if (current) current.lines.push("");
        else sections.push((current = { key: h.key, title: h.title, lines: [] }));
        if (h.rest) current.lines.push(h.rest);
      } else (current ? current.lines : intro).push(line);
    });
    // A letter without headings is taken as one reviewer's comments.
    if (!sections.length) {
      sections.push({ key: "R1", title: say(language, "reviewerTitle", { n: 1 }), lines: intro });
      intro = [];
    }
    return {
      intro: paragraphs(intro),
      sections: sections.map(function (s) {
        return { key: s.key, title: s.title, points: pointsOf(s.lines) };
      }).filter(function (s) { return s.points.length > 0; }),
    };
  }

  // ---------------------------------------------------------------- the view

  function isDone(status) {
    return DONE.indexOf(status) >= 0;
  }

  function progress(language, done, total) {
    return say(language, "progress", { done: done, total: total });
  }

  function parseComments(json) {
    if (json === null || json === undefined) return null;
    var list = JSON.parse(json);
    return Array.isArray(list) ? list : [];
  }

  function markOf(doc, id) {
    return doc.marks.filter(function (m) { return m.id === id; })[0] || { status: "open", note: "" };
  }

  function letterView(doc, language) {
    if (!doc.rounds.length) return null;
    var done = 0, total = 0, keys = [];
    var rounds = doc.rounds.map(function (r, n) {
      return {
        round: r.round,
        title: doc.rounds.length > 1 ? say(language, "roundTitle", { n: r.round }) : null,
        latest: n === doc.rounds.length - 1,
        intro: r.intro.slice(),
        sections: r.sections.map(function (s) {
          if (keys.indexOf(s.key) < 0) keys.push(s.key);
          return {
            key: s.key,
            title: s.title,
            points: s.points.map(function (p, k) {
              total++;
              if (isDone(p.status)) done++;
              return {
                id: p.id,
                label: s.key + "." + (k + 1),
                where: p.where,
                text: p.paras.join("\n\n"),
                status: p.status,
                note: p.note,
                mergeable: k > 0,
              };
            }),
          };
        }),
      };
    });
    return {
      progress: progress(language, done, total),
      done: done,
      total: total,
      summary: say(language, "letterSummary", {
        points: count(language, "points", total),
        reviewers: count(language, "reviewers", keys.length),
      }),
      rounds: rounds,
    };
  }

  function commentsView(doc, comments, language) {
    if (!comments) return null;
    var groups = [], done = 0;
    comments.forEach(function (c) {
      var author = c.author || "";
      var group = groups.filter(function (g) { return g.author === author; })[0];
      if (!group) groups.push((group = { author: author, comments: [] }));
      var mark = markOf(doc, c.id);
      if (isDone(mark.status)) done++;
      group.comments.push({
        id: c.id,
        anchor: c.anchor || "",
        text: c.text || "",
        replies: (c.replies || []).map(function (r) { return { author: r.author || "", text: r.text || "" }; }),
        resolved: !!c.resolved,
        status: mark.status,
        note: mark.note,
      });
    });
    return { progress: progress(language, done, comments.length), done: done, total: comments.length, groups: groups };
  }

  // ---------------------------------------------------------------- the table

  function cell(text) {
    return String(text).replace(/\s+/g, " ").trim();
  }

  function html(text) {
    return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;")
      .replace(/"/g, "&quot;").replace(/'/g, "&#39;").replace(/\n/g, "<br>");
  }

  function table(doc, comments, language) {
    var statusName = function (status) { return say(language, "status." + status); };
    var rows = [];
    eachPoint(doc, function (p, s, k) {
      rows.push([s.key + "." + (k + 1), p.where, p.paras.join("\n\n"), statusName(p.status), p.note]);
    });
    (comments || []).forEach(function (c) {
      var mark = markOf(doc, c.id);
      rows.push([c.author || "", c.anchor || "", c.text || "", statusName(mark.status), mark.note]);
    });
    var head = ["tableLabel", "tablePlace", "tableText", "tableStatus", "tableNote"].map(function (key) {
      return say(language, key);
    });
    var text = [head].concat(rows).map(function (row) { return row.map(cell).join("\t"); }).join("\n") + "\n";
    var tr = function (row, tag) {
      return "<tr>" + row.map(function (v) { return "<" + tag + ">" + html(v) + "</" + tag + ">"; }).join("") + "</tr>";
    };
    var markup = '<table border="1" cellspacing="0" cellpadding="4">' +
      "<thead>" + tr(head, "th") + "</thead><tbody>" +
      rows.map(function (row) { return tr(row, "td"); }).join("") + "</tbody></table>";
    return { text: text, html: markup };
  }

  // ---------------------------------------------------------------- edits

  /** Applies [change] to the point [id]; the file unchanged when the id is unknown or change says no. */
  function editPoint(file, id, change) {
    var doc = parse(file);
    var found = find(doc, id);
    if (!found || change(found, doc) === false) return file;
    return write(doc);
  }

  function editMark(file, commentJson, change) {
    var comment = JSON.parse(commentJson);
    if (!comment || typeof comment.id !== "string") return file;
    var doc = parse(file);
    var mark = doc.marks.filter(function (m) { return m.id === comment.id; })[0];
    if (!mark) doc.marks.push((mark = { id: comment.id, status: "open", note: "" }));
    change(mark);
    // An untouched mark is not kept.
    doc.marks = doc.marks.filter(function (m) { return m.status !== "open" || m.note; });
    return write(doc);
  }

  /** The paragraph break of [paras] nearest the middle of its text. */
  function middle(paras) {
    var total = paras.join("").length, before = 0, best = 1, distance = Infinity;
    for (var k = 1; k < paras.length; k++) {
      before += paras[k - 1].length;
      if (Math.abs(before * 2 - total) < distance) {
        distance = Math.abs(before * 2 - total);
        best = k;
      }
    }
    return best;
  }

  globalThis.RespondCore = {
    api: 1,

    languageFor: function (tag) {
      var t = String(tag || "").replace(/_/g, "-");
      if (STRINGS[t]) return t;
      var primary = t.split("-")[0].toLowerCase();
      return STRINGS[primary] ? primary : "en";
    },

    strings: function (language) {
      return JSON.stringify(texts(language));
    },

    emptyFile: function () {
      return write({ next: 1, rounds: [], marks: [] });
    },

    paste: function (file, letter, today, language) {
      if (!String(letter || "").trim()) return null;
      var doc = parse(file);
      var split = splitLetter(String(letter), language);
      var number = doc.rounds.reduce(function (max, r) { return Math.max(max, r.round); }, 0) + 1;
      var points = 0;
      doc.rounds.push({
        round: number,
        date: today || "",
        intro: split.intro,
        sections: split.sections.map(function (s) {
          return {
            key: s.key,
            title: s.title,
            points: s.points.map(function (paras) {
              points++;
              return { id: "p" + doc.next++, status: "open", where: placeOf(paras.join("\n")), note: "", paras: paras };
            }),
          };
        }),
      });
      var reviewers = split.sections.length;
      return JSON.stringify({
        file: write(doc),
        reviewers: reviewers,
        points: points,
        summary: say(language, "pasteSummary", {
          points: count(language, "points", points),
          reviewers: count(language, "reviewers", reviewers),
        }),
      });
    },

    view: function (file, commentsJson, language) {
      var doc = parse(file);
      return JSON.stringify({
        letter: letterView(doc, language),
        comments: commentsView(doc, parseComments(commentsJson), language),
        rows: doc.rows,
      });
    },

    setStatus: function (file, id, status) {
      if (STATUSES.indexOf(status) < 0) return file;
      return editPoint(file, id, function (f) { f.point.status = status; });
    },

    setNote: function (file, id, note) {
      return editPoint(file, id, function (f) { f.point.note = String(note || ""); });
    },

    merge: function (file, id) {
      return editPoint(file, id, function (f) {
        if (f.index === 0) return false;
        var previous = f.section.points[f.index - 1], p = f.point;
        previous.paras = previous.paras.concat(p.paras);
        previous.note = [previous.note, p.note].filter(Boolean).join("\n\n");
        if (p.where && previous.where !== p.where) {
          previous.where = [previous.where, p.where].filter(Boolean).join("; ");
        }
        f.section.points.splice(f.index, 1);
      });
    },

    split: function (file, id, at) {
      var doc = parse(file);
      var f = find(doc, id);
      if (!f) return file;
      var paras = f.point.paras;
      if (paras.length < 2) return null;
      var cut = at === -1 || at === undefined || at === null ? middle(paras) : Number(at);
      if (!(cut >= 1 && cut < paras.length)) return null;
      var rest = paras.slice(cut);
      f.point.paras = paras.slice(0, cut);
      f.section.points.splice(f.index + 1, 0, {
        id: "p" + doc.next++,
        status: f.point.status,
        where: placeOf(rest.join("\n")) || f.point.where,
        note: "",
        paras: rest,
      });
      return write(doc);
    },

    clearLetters: function (file) {
      var doc = parse(file);
      doc.rounds = [];
      return write(doc);
    },

    setCommentStatus: function (file, commentJson, status) {
      if (STATUSES.indexOf(status) < 0) return file;
      return editMark(file, commentJson, function (mark) { mark.status = status; });
    },

    setCommentNote: function (file, commentJson, note) {
      return editMark(file, commentJson, function (mark) { mark.note = String(note || ""); });
    },

    table: function (file, commentsJson, language) {
      return JSON.stringify(table(parse(file), parseComments(commentsJson), language));
    },
  };
})();
