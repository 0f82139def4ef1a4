/*
 * Classifies Toutiao URLs and chooses a page adapter, and holds JavaScript snippets evaluated
 * inside Toutiao pages. matches accepts the host or any subdomain, isVideoPage narrows that to
 * three hosts, the default port and a canonical content URL containing /video/, and pageAdapter
 * uses it to pick the video or article adapter. The auto-expand and reading-chrome scripts install
 * once per window through a global flag and rerun after DOM mutations, coalesced to one pass per
 * animation frame. The tap-intent script stores the last tapped label in window.__mivatecLastTap,
 * which the decide script reads and clears, so it must run first. The image script returns a JSON
 * string of https image URLs.
 */
package com.mivatec.android

import java.net.URI

/**
 * Stateless singleton, so one instance serves every page.
 */
internal object ToutiaoSourceAdapter : SourceSiteAdapter {
    /**
     * Stable key for this adapter, "toutiao".
     */
    override val id = "toutiao"

    /**
     * A host of "m.toutiao.com" matches through the suffix check, while "nottoutiao.com" fails
     * both tests because the suffix includes the leading dot.
     */
    override fun matches(url: String) = sourceHost(url).let { it == "toutiao.com" || it.endsWith(".toutiao.com") }

    fun isVideoPage(url: String) = runCatching { URI(url) }.getOrNull().let {
        // This host list is narrower than matches, so a page on another subdomain such as
        // "news.toutiao.com" matches the adapter but never counts as a video page.
        it != null &&
                sourceHost(url) in setOf("toutiao.com", "www.toutiao.com", "m.toutiao.com") &&
                (it.port == -1 || it.port == (if (it.scheme == "http") 80 else 443)) &&
                canonicalToutiaoContentUrl(url)?.contains("/video/") == true
    }

    /**
     * Every URL that is not a video page, including other subdomains and unparseable URLs, falls
     * through to the article adapter.
     */
    override fun pageAdapter(url: String): SourcePageAdapter = if (isVideoPage(url)) ToutiaoVideoPageAdapter else ToutiaoArticlePageAdapter
}

// Reveals already-rendered, folded article content on Toutiao article pages.
val TOUTIAO_AUTO_EXPAND_SCRIPT: String = """
    (() => {
      if (!['m.toutiao.com','www.toutiao.com','toutiao.com'].includes(location.hostname) ||
          !/^\/article\/\d+\/?$/.test(location.pathname) || window.__mivatecAutoExpandInstalled) return;
      window.__mivatecAutoExpandInstalled = true;
      const labels = /^(?:点击)?(查看完整内容|查看全文|查看完整文章|展开全文|阅读全文|继续阅读)$/;
      const expand = () => {
        document.querySelectorAll('.fold-content').forEach(fold => {
          const toggle = fold.querySelector('.toggle-button-container');
          const content = fold.querySelector('.content');
          if (!toggle || !content || !labels.test(toggle.textContent.replace(/\s+/g,'')) ||
              !content.textContent.trim()) return;
          // Reveal only already-rendered article content. Never click a site control,
          // request another URL, manufacture a user gesture, or authorize opening an App.
          if (content.classList.contains('collapsed')) content.classList.remove('collapsed');
          for (const [key,value] of [['max-height','none'],['height','auto'],['overflow','visible']]) {
            if (content.style.getPropertyValue(key)!==value || content.style.getPropertyPriority(key)!=='important')
              content.style.setProperty(key,value,'important');
          }
          if (toggle.style.display!=='none') toggle.style.display='none';
        });
      };
      expand();
      let scheduled=false;
      new MutationObserver(() => {
        if(scheduled)return;
        scheduled=true;
        requestAnimationFrame(()=>{scheduled=false;expand();});
      }).observe(document.documentElement, {childList:true,subtree:true,characterData:true,
        attributes:true,attributeFilter:['class','style']});
    })()
""".trimIndent()

// Hides the fixed bottom "open in App" bar on Toutiao article and video pages.
val TOUTIAO_READING_CHROME_SCRIPT: String = """
    (() => {
      if (!['m.toutiao.com','www.toutiao.com','toutiao.com'].includes(location.hostname) ||
          !/^\/(article|video)\/\d+\/?$/.test(location.pathname)) return;
      if (window.__mivatecBottomOpenCleanup) return;
      window.__mivatecBottomOpenCleanup = true;
      const style = document.createElement('style');
      style.textContent = '.m-bottom-container[data-mivatec-hide-bottom-open="1"]{display:none!important}';
      (document.head || document.documentElement).appendChild(style);
      const clean = () => {
        document.querySelectorAll('.m-bottom-container').forEach(node => {
          // Verified mobile article component only. Never match a generic App link,
          // the top banner, the article, or the separate full-content expansion control.
          if (node.getAttribute('data-mivatec-hide-bottom-open') === '1') return;
          if (!node.querySelector('.m-bottom') || getComputedStyle(node).position !== 'fixed') return;
          if (!/^APP内打开$/i.test(node.textContent.replace(/\s+/g, ''))) return;
          node.setAttribute('data-mivatec-hide-bottom-open', '1');
        });
      };
      clean();
      let scheduled = false;
      new MutationObserver(() => {
        if (scheduled) return;
        scheduled = true;
        requestAnimationFrame(() => { scheduled = false; clean(); });
      }).observe(document.documentElement, {childList:true, subtree:true, characterData:true});
    })()
""".trimIndent()

// Records the label of the last tapped control and expands folded content on full-text taps.
val TOUTIAO_TAP_INTENT_SCRIPT: String = """
    (() => {
      if (window.__mivatecTapIntentInstalled) return;
      window.__mivatecTapIntentInstalled = true;
      const fullText = /查看完整内容|查看全文|查看完整文章|展开全文|阅读全文|继续阅读/;
      const labelOf = target => {
        if (!(target instanceof Element)) return '';
        const control = target.closest('a,button,[role="button"],.toggle-button-container') || target;
        return (target.innerText || control.innerText || control.textContent || '').trim().slice(0, 80);
      };
      const expand = () => {
        document.querySelectorAll('.fold-content .content.collapsed,.fold-content .content,[class*="article-content"][class*="collapsed"]').forEach(node => {
          node.classList.remove('collapsed');
          node.style.setProperty('max-height', 'none', 'important');
          node.style.setProperty('height', 'auto', 'important');
          node.style.setProperty('overflow', 'visible', 'important');
        });
        document.querySelectorAll('.fold-content .toggle-button-container').forEach(node => node.style.display = 'none');
      };
      const record = event => {
        window.__mivatecLastTap = {label: labelOf(event.target), at: Date.now()};
      };
      const handleExpand = event => {
        const label = labelOf(event.target).replace(/\s+/g, '');
        if (!fullText.test(label)) return;
        event.preventDefault();
        event.stopImmediatePropagation();
        window.__mivatecLastTap = {label, at: Date.now()};
        expand();
      };
      const recordAndExpand = event => { record(event); handleExpand(event); };
      window.addEventListener('pointerdown', recordAndExpand, {capture: true, passive: false});
      window.addEventListener('touchstart', recordAndExpand, {capture: true, passive: false});
      window.addEventListener('touchend', handleExpand, {capture: true, passive: false});
      window.addEventListener('click', handleExpand, true);
    })()
""".trimIndent()

// Classifies the most recent tap (within 3 s) as 'expand', 'open' or 'ignore'.
val TOUTIAO_DECIDE_APP_ATTEMPT_SCRIPT: String = """
    (() => {
      const tap = window.__mivatecLastTap;
      window.__mivatecLastTap = null;
      if (!tap || Date.now() - tap.at > 3000) return 'ignore';
      const label = tap.label.replace(/\s+/g, '');
      if (/查看完整内容|展开全文|阅读全文|继续阅读/.test(label)) {
        document.querySelectorAll('.fold-content .content.collapsed').forEach(node => {
          node.classList.remove('collapsed');
          node.style.setProperty('max-height', 'none', 'important');
          node.style.setProperty('height', 'auto', 'important');
          node.style.setProperty('overflow', 'visible', 'important');
        });
        document.querySelectorAll('.fold-content .toggle-button-container').forEach(node => node.style.display = 'none');
        return 'expand';
      }
      return /^(打开|打开今日头条)$|打开(?:今日头条)?(?:App|APP|应用)|前往(?:今日头条)?(?:App|APP|应用)/i.test(label) ? 'open' : 'ignore';
    })()
""".trimIndent()

val TOUTIAO_RENDERED_IMAGES_SCRIPT: String = """
    (() => {
      const root = document.querySelector('article,.article-container,[itemprop="articleBody"]') || document.body;
      const images = [...root.querySelectorAll('img')].map(image => {
        const aliases = [image.currentSrc,image.getAttribute('data-src'),image.getAttribute('data-original'),image.getAttribute('data-actualsrc'),image.src]
          .map(value => { try { return new URL(value, location.href).href; } catch (_) { return null; } })
          .filter(value => value && value.startsWith('https://'));
        // Off-screen images are lazy-loaded: naturalWidth/currentSrc can still be empty.
        // Preserve their DOM URLs so they can be matched with missing reader images.
        if (!aliases.length) return null;
        return {displayed_url:aliases[0],aliases:[...new Set(aliases)]};
      }).filter(Boolean);
      return JSON.stringify({images});
    })()
""".trimIndent()
