package com.obrivex.android.ui

/**
 * Installed into each game document (and its same-origin frames). It records
 * genuine 2D/WebGL drawing calls, loaded images or video, and visible text,
 * and gives up after 30 seconds.
 */
val gameLoadTrackingScript = """
(function install(window) {
  if (window.__wovoonLoadVisual) return;
  const document = window.document;
  const drawn = new WeakSet();
  const undo = [];
  let stopped = false, ready = false;
  let deadline;
  const finish = (expired = false) => {
    if (stopped) return;
    stopped = true;
    window.clearTimeout(deadline);
    undo.forEach(restore => restore());
    window.__wovoonLoadVisualExpired = expired;
    for (const frame of document.querySelectorAll('iframe,frame')) {
      try { if (frame.contentWindow.__wovoonStopLoadTracking) frame.contentWindow.__wovoonStopLoadTracking(expired); } catch (_) {}
    }
  };
  window.__wovoonStopLoadTracking = finish;
  deadline = window.setTimeout(() => finish(true), 30000);
  const visible = el => {
    if (!el || !el.isConnected) return false;
    const r = el.getBoundingClientRect();
    if (r.width < 8 || r.height < 8 || r.bottom <= 0 || r.right <= 0 || r.top >= window.innerHeight || r.left >= window.innerWidth) return false;
    for (let p = el; p; p = p.parentElement) {
      const s = window.getComputedStyle(p);
      if (s.display === 'none' || s.visibility === 'hidden' || Number(s.opacity) === 0) return false;
    }
    return true;
  };
  const wrap = (type, methods) => {
    if (!type) return;
    methods.forEach(name => {
      const descriptor = Object.getOwnPropertyDescriptor(type.prototype, name);
      const original = type.prototype[name];
      if (typeof original !== 'function') return;
      const wrapped = function(...args) {
        const result = original.apply(this, args);
        if (!stopped && this.canvas) drawn.add(this.canvas);
        return result;
      };
      type.prototype[name] = wrapped;
      undo.push(() => {
        if (type.prototype[name] !== wrapped) return;
        if (descriptor) Object.defineProperty(type.prototype, name, descriptor);
        else delete type.prototype[name];
      });
    });
  };
  wrap(window.CanvasRenderingContext2D, ['drawImage','putImageData','fill','stroke','fillRect','strokeRect','fillText','strokeText']);
  wrap(window.WebGLRenderingContext, ['drawArrays','drawElements']);
  wrap(window.WebGL2RenderingContext, ['drawArrays','drawElements','drawArraysInstanced','drawElementsInstanced','drawRangeElements']);
  const probe = (depth = 0) => {
    if (depth > 16) return false;
    if (document.readyState !== 'complete' || !document.body) return false;
    // Landscape hosts may contain only an iframe (e.g. Warden). A frame
    // element is not itself a rendered game; inspect visible same-origin
    // documents with their own drawing tracker and viewport instead.
    for (const frame of document.querySelectorAll('iframe,frame')) {
      if (!visible(frame)) continue;
      try {
        const child = frame.contentWindow;
        if (!child || !child.document) continue;
        install(child); // Also covers engines without document-start injection.
        if (child.__wovoonLoadVisual(depth + 1)) return true;
      } catch (_) { /* Cross-origin/sandbox frames retain the manual reveal fallback. */ }
    }
    if (Array.from(document.querySelectorAll('canvas')).some(c => drawn.has(c) && visible(c))) return true;
    if (Array.from(document.querySelectorAll('img,video,svg')).some(el => visible(el) &&
      (el.tagName === 'IMG' ? el.complete && el.naturalWidth > 0 : el.tagName === 'VIDEO' ? el.readyState >= 2 : true))) return true;
    // Only visible text counts; script/title/style and empty layout containers do not.
    const walker = document.createTreeWalker(document.body, window.NodeFilter.SHOW_TEXT);
    let text;
    while (text = walker.nextNode()) {
      const parent = text.parentElement;
      if (text.textContent.trim() && parent && !parent.closest('script,style,noscript,template,canvas') && visible(parent)) return true;
    }
    return false;
  };
  window.__wovoonLoadVisual = (depth = 0) => {
    if (stopped) return ready;
    ready = probe(depth);
    if (ready) finish();
    return ready;
  };
})(window);
""".trimIndent()

// Evaluates to 'expired' once the tracking deadline passed, otherwise whether visible content exists.
const val gameLoadReadinessProbe =
    "window.__wovoonLoadVisualExpired ? 'expired' : " +
        "Boolean(window.__wovoonLoadVisual && window.__wovoonLoadVisual())"
