/*
 * Adapts WeChat article pages for the rest of the app: it recognizes the host and supplies
 * JavaScript sources as plain strings. The two page scripts install once per page, guarded by
 * window flags, and keep working through observers. The form script returns a classification
 * string, and the capture script returns a state object that includes the body element when ready.
 * Each script checks location.hostname itself, so on any other site it returns 'unknown' or
 * {state:'blocked'}, or does nothing.
 */
package com.mivatec.android

/** Source adapter for WeChat article pages on mp.weixin.qq.com. */
internal object WechatSourceAdapter : SourceSiteAdapter {
    override val id: String = "wechat"

    /**
     * Compares the host returned by sourceHost with this exact name, so a different subdomain or a
     * lookalike host does not match.
     */
    override fun matches(url: String): Boolean = sourceHost(url) == "mp.weixin.qq.com"

    /**
     * A new list is built on each read, with the image rewrite first. The image script changes
     * http mmbiz.qpic.cn src and data-src values to https, resolving relative values against
     * document.baseURI. It follows open shadow roots, including ones attached later through the
     * wrapped attachShadow, and uses a WeakSet so no root is observed twice. The video script acts
     * only when item_show_type is '5' and the player is not fullscreen. It takes the ratio from
     * the video's intrinsic size, else from a cached data attribute, the inner box or 16/9. A
     * 360px-wide article with a 16:9 video gets a height of round(202.5) = 203px. Events are
     * coalesced into one animation frame.
     */
    override val pageScripts: List<String>
        get() = listOf(
            WECHAT_HTTPS_IMAGES_SCRIPT,
            WECHAT_VIDEO_POST_SCRIPT,
        )

    /**
     * The checks run in order, so a video post takes precedence over photo and dynamic posts, and
     * item_show_type 8 selects photo over dynamic. A page counts as an article only when the rich
     * content body exists without the share-content container. Any other page, including a partly
     * committed one, yields 'unknown'.
     */
    override val contentFormScript: String
        get() = WECHAT_CONTENT_FORM_SCRIPT

    /**
     * The probe returns 'waiting' on verification or captcha paths, and while the document is not
     * complete or #js_content is missing, has no layout boxes or is hidden. It returns 'blocked'
     * for any share-content page. Ready also needs text in the body or an image with a usable
     * source, tried in order: the loaded currentSrc, then data-src, data-original and src. A
     * source is usable only if it is http(s), has no credentials, and its path has no placeholder,
     * spacer, blank or transparent segment followed by a dot, a slash or the end. For example,
     * /img/blank.gif is rejected but /img/blanket.jpg passes.
     */
    override val captureContextScript: String
        get() = WECHAT_CAPTURE_CONTEXT_SCRIPT
}

// Classifies the loaded WeChat page as an article, a video/photo/dynamic post, or unknown.
val WECHAT_CONTENT_FORM_SCRIPT = """(() => {
  if (location.hostname !== 'mp.weixin.qq.com') return 'unknown';
  if (String(window.item_show_type) === '5' && document.querySelector('#js_article.share_content_page .mp-video-player')) return 'wechat_video_post';
  const post = document.querySelector('#js_article.share_content_page');
  if (post && String(window.item_show_type) === '8') return 'wechat_photo_post';
  if (post) return 'wechat_dynamic_post';
  // An early page commit or an error/verification page must not erase a known video marker.
  if (document.querySelector('#js_content.rich_media_content') && !document.querySelector('#js_article.share_content_page')) return 'article';
  return 'unknown';
})()"""

// Sizes video-post players and their wrappers to the article width, keeping the video's
// aspect ratio, and re-applies the sizing on resize, metadata load and DOM changes.
val WECHAT_VIDEO_POST_SCRIPT = """(() => {
  if (location.hostname !== 'mp.weixin.qq.com' || window.__mivatecVideoPostFit) return;
  window.__mivatecVideoPostFit = true;
  const fix = () => {
    if (String(window.item_show_type) !== '5') return;
    const article = document.querySelector('#js_article.share_content_page');
    if (!article) return;
    article.querySelectorAll('.mp-video-player').forEach(player => {
      if (document.fullscreenElement || player.querySelector('video')?.webkitDisplayingFullscreen) return;
      const inner = player.querySelector('.js_inner');
      if (!inner) return;
      const video = player.querySelector('video');
      let ratio = Number(player.dataset.mivatecVideoRatio);
      if (video?.videoWidth && video?.videoHeight) ratio = video.videoWidth / video.videoHeight;
      if (!ratio) { const r=inner.getBoundingClientRect(); ratio=r.width>0&&r.height>0?r.width/r.height:16/9; }
      player.dataset.mivatecVideoRatio = String(ratio);
      const width = article.clientWidth;
      if (!width) return;
      const height = Math.round(width / ratio);
      const fit = node => {
        for (const [key,value] of [['width',width+'px'],['max-width','100%'],['height',height+'px']]) {
          if (node.style.getPropertyValue(key)!==value) node.style.setProperty(key,value,'important');
        }
      };
      // The feed wrappers also use screen.width rather than the actual split pane width.
      for (let node=player;node&&node!==article;node=node.parentElement) {
        if (node.querySelector('#js_content')) break;
        fit(node);
      }
      player.querySelectorAll('.page_video_wrapper,.js_page_video,.js_inner,.js_video_poster,video').forEach(fit);
      if(video) video.style.setProperty('object-fit','contain','important');
    });
  };
  let queued=false;
  const schedule=()=>{if(queued)return;queued=true;requestAnimationFrame(()=>{queued=false;fix();});};
  fix();
  window.addEventListener('resize',schedule);
  document.addEventListener('loadedmetadata',schedule,true);
  new MutationObserver(schedule).observe(document.documentElement,{childList:true,subtree:true});
})()"""

// Rewrites http `src`/`data-src` image URLs on the mmbiz.qpic.cn CDN to https, for current
// and future images, including those inside open shadow roots.
val WECHAT_HTTPS_IMAGES_SCRIPT = """(() => {
  if (location.hostname !== 'mp.weixin.qq.com' || window.__mivatecWechatHttpsImages) return;
  window.__mivatecWechatHttpsImages = true;
  const attributes = ['src', 'data-src'];
  const fix = img => {
    for (const name of attributes) {
      const value = img.getAttribute(name);
      if (!value) continue;
      try {
        const url = new URL(value, document.baseURI);
        if (url.protocol === 'http:' && url.hostname === 'mmbiz.qpic.cn') {
          url.protocol = 'https:';
          img.setAttribute(name, url.href);
        }
      } catch (_) { /* Leave malformed source URLs untouched. */ }
    }
  };
  // Public-account profile cards render their avatar inside an open ShadowRoot.
  // A document observer/querySelector cannot cross that boundary.
  const roots = new WeakSet();
  const scan = node => {
    if (node instanceof HTMLImageElement) fix(node);
    if (node instanceof Element && node.shadowRoot) observeRoot(node.shadowRoot);
    if (node.querySelectorAll) node.querySelectorAll('*').forEach(child => {
      if (child instanceof HTMLImageElement) fix(child);
      if (child.shadowRoot) observeRoot(child.shadowRoot);
    });
  };
  const observeRoot = root => {
    if (roots.has(root)) return;
    roots.add(root);
    new MutationObserver(records => {
      for (const record of records) {
        if (record.type === 'attributes' && record.target instanceof HTMLImageElement) fix(record.target);
        else record.addedNodes.forEach(scan);
      }
    }).observe(root, {attributes:true,attributeFilter:attributes,childList:true,subtree:true});
    scan(root);
  };
  // Also cover components attaching their shadow tree after the page first paints.
  const attachShadow = Element.prototype.attachShadow;
  Element.prototype.attachShadow = function(...args) {
    const root = attachShadow.apply(this,args);
    if (root.mode === 'open') observeRoot(root);
    return root;
  };
  observeRoot(document.documentElement);
})()"""

// Reports whether the article body is ready to capture, still waiting to render, or blocked.
val WECHAT_CAPTURE_CONTEXT_SCRIPT = """(() => {
  const waiting = () => ({state:'waiting'});
  if (location.hostname !== 'mp.weixin.qq.com') return {state:'blocked'};
  if (/\/mp\/verify|\/wappoc_appmsgcaptcha|\/captcha/.test(location.pathname)) return waiting();
  // Special dynamic forms are source-only this release, including partly mounted galleries.
  if (document.querySelector('#js_article.share_content_page')) return {state:'blocked'};
  const content = document.querySelector('#js_content');
  if (document.readyState !== 'complete' || !content || !content.getClientRects().length ||
      getComputedStyle(content).visibility === 'hidden') return waiting();
  const usable = value => {
    if (typeof value !== 'string' || !value.trim()) return null;
    try { const u=document.createElement('a');u.href=value;
      if (!['https:','http:'].includes(u.protocol) || u.username || u.password) return null;
      u.hash=''; return u;
    } catch (_) { return null; }
  };
  const imageSource = image => [image.naturalWidth>0?image.currentSrc:null,
    image.getAttribute('data-src'),image.getAttribute('data-original'),image.getAttribute('src')]
    .map(usable).find(u=>u && !/(?:placeholder|spacer|blank|transparent)(?:\.|\/|$)/i.test(u.pathname));
  // Preserve the prior marked-body path for other forms; do not invent a type allowlist.
  if (!content.textContent.trim() && ![...content.querySelectorAll('img')].some(imageSource)) return waiting();
  return {state:'ready',root:content};
})()"""
