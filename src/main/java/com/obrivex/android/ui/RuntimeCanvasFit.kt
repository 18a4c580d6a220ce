package com.obrivex.android.ui

/**
 * Script that aspect-fits the game engine's (`window.ig`) canvas and its DOM overlays
 * to the WebView's client box on mobile.
 */
val runtimeCanvasFitScript: String = """(() => {
  if (window.__wovoonCanvasFit) return;
  window.__wovoonCanvasFit = true;
  // innerWidth can include overflow from the previous landscape canvas on
  // mobile WebViews. The root client box stays tied to the layout viewport.
  const viewport = () => ({width: document.documentElement.clientWidth,
    height: document.documentElement.clientHeight});
  const install = () => {
    const engine = window.ig, handler = engine && engine.sizeHandler;
    if (!engine || !engine.ua || !engine.ua.mobile || !handler) return;
    if (handler.__wovoonAspectFit) return;
    const resolution = handler.mobile && handler.mobile.actualResolution;
    const canvas = engine.system && engine.system.canvas;
    if (!resolution || !(resolution.x > 0 && resolution.y > 0) || !canvas ||
        !handler.sizeRatio || !handler.scaleRatioMultiplier ||
        !Array.isArray(handler.coreDivsToResize) ||
        typeof handler.sizeCalcs !== 'function' || typeof handler.resizeLayers !== 'function') return;
    handler.__wovoonAspectFit = true;
    const originalCalcs = handler.sizeCalcs;
    const originalLayers = handler.resizeLayers;
    handler.sizeCalcs = function(...args) {
      const result = originalCalcs.apply(this, args);
      if (!engine.ua.mobile) return result;
      const r = this.mobile.actualResolution;
      const box = viewport();
      const scale = Math.min(box.width / r.x, box.height / r.y);
      if (!(scale > 0 && Number.isFinite(scale))) return result;
      this.mobile.actualSize.x = r.x * scale;
      this.mobile.actualSize.y = r.y * scale;
      this.scaleRatioMultiplier.x = this.scaleRatioMultiplier.y = scale;
      // Mouse.getPos divides the canvas-relative touch by these values.
      this.sizeRatio.x = this.sizeRatio.y = scale;
      return result;
    };
    const positionLayers = () => {
      if (!engine.ua.mobile) return;
      const size = handler.mobile.actualSize;
      const box = viewport();
      const left = (box.width - size.x) / 2, top = (box.height - size.y) / 2;
      const place = (element, x, y) => {
        if (!element) return;
        // Absolute children can have different offset parents. Preserve that
        // relationship instead of moving nodes or changing their event targets.
        const parent = element.offsetParent;
        const rect = parent ? parent.getBoundingClientRect() : {left: 0, top: 0};
        const nextLeft = (x - rect.left + (parent ? parent.scrollLeft : 0)) + 'px';
        const nextTop = (y - rect.top + (parent ? parent.scrollTop : 0)) + 'px';
        if (element.style.left !== nextLeft) element.style.left = nextLeft;
        if (element.style.top !== nextTop) element.style.top = nextTop;
      };
      handler.coreDivsToResize.forEach(selector => {
        document.querySelectorAll(selector).forEach(element => place(element, left, top));
      });
      Object.entries(handler.dynamicClickableEntityDivs || {}).forEach(([id, item]) => {
        place(document.getElementById(id), left + item.entity_pos_x * handler.sizeRatio.x,
          top + item.entity_pos_y * handler.sizeRatio.y);
      });
    };
    handler.resizeLayers = function(...args) {
      const result = originalLayers.apply(this, args);
      positionLayers();
      return result;
    };
    handler.sizeCalcs();
    handler.resizeLayers();
    // Clickable DOM overlays may be created after the first game frame.
    new MutationObserver(positionLayers).observe(document.documentElement, {childList: true, subtree: true});
  };
  install();
  document.addEventListener('DOMContentLoaded', install, {once: true});
  window.addEventListener('load', install, {once: true});
  window.addEventListener('pageshow', install);
  // Async engine boot may complete after load; bound polling to startup only.
  let attempts = 0;
  const timer = setInterval(() => {
    install();
    if (++attempts >= 120 || (window.ig && ig.sizeHandler && ig.sizeHandler.__wovoonAspectFit)) clearInterval(timer);
  }, 250);
})();"""
