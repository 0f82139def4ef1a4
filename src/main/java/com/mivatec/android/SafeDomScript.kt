package com.mivatec.android

/**
 * The expression a site wrapper receives in place of __MIVATEC_BASE_CONTEXT__: the baseline
 * context that SAFE_DOM_SCRIPT builds before it reads sourceContext.
 */
internal const val SAFE_DOM_BASE_CONTEXT = "baseContext"

/**
 * Universal capture script. It finds the article body (or takes it from the site's context),
 * copies it into an inert document without scripts, frames, forms or event handlers, resolves
 * lazy images to absolute https URLs and returns the JSON string that PendingSourceCapture reads.
 * sourceCaptureScript replaces the sourceContext line with a site's context expression.
 */
internal val SAFE_DOM_SCRIPT: String = """
    (() => {
      const compact = node => ((node && node.textContent) || '').replace(/\s+/g, '');
      // A body counts once it holds a paragraph's worth of text, or some text beside a picture.
      const hasContent = node => !!node &&
        (compact(node).length >= 60 || (compact(node).length > 0 && !!node.querySelector('img')));
      const baseContext = (() => {
        if (document.readyState === 'loading' || !document.body) return {state:'waiting', hasContent};
        // The first selector naming a body with content wins; among its matches, the fullest one.
        const selectors = ['article', '[itemprop="articleBody"]', '.article-content', '.article-body',
          '.post-content', '.content', 'main', '#content'];
        for (const selector of selectors) {
          let root = null;
          for (const node of document.querySelectorAll(selector)) {
            if (hasContent(node) && (!root || compact(node).length > compact(root).length)) root = node;
          }
          if (root) return {state:'ready', root, hasContent};
        }
        // The whole page stands in only with real text: a logo beside a loading skeleton is not a body.
        return compact(document.body).length >= 60 ? {state:'ready', root:document.body, hasContent} : {state:'waiting', hasContent};
      })();
      const sourceContext = null;
      const context = sourceContext || baseContext;
      const url = location.href;
      // Rendered pages keep changing after load; the host accepts a body once it stops changing.
      const settle = true;
      if (!context || context.state !== 'ready' || !(context.root instanceof Element)) {
        const state = context && context.state === 'blocked' ? 'blocked' : 'waiting';
        return JSON.stringify({state, html:'', url, settle, images:[]});
      }

      const lazy = ['data-src', 'data-original', 'data-actualsrc', 'data-lazy-src', 'data-url'];
      const usable = value => {
        if (typeof value !== 'string' || !value.trim() || /^\s*(?:data|blob|javascript):/i.test(value)) return null;
        try {
          const u = new URL(value.trim(), location.href);
          if (u.protocol === 'http:') u.protocol = 'https:';
          if (u.protocol !== 'https:' || u.username || u.password) return null;
          if (/(?:placeholder|spacer|blank|transparent)(?:\.|\/|$)/i.test(u.pathname)) return null;
          u.hash = '';
          return u.href;
        } catch (_) { return null; }
      };
      const images = [];
      // The shown element gives the loaded URL; its copy keeps the first usable one as src.
      const resolve = (shown, copy) => {
        const aliases = [...new Set([shown && shown.naturalWidth > 0 ? shown.currentSrc : null,
          ...lazy.map(name => copy.getAttribute(name)), copy.getAttribute('src')].map(usable).filter(Boolean))];
        if (!aliases.length) return false;
        copy.setAttribute('src', aliases[0]);
        ['srcset', 'sizes', 'loading', ...lazy].forEach(name => copy.removeAttribute(name));
        images.push({displayed_url:aliases[0], aliases});
        return true;
      };

      // An inert document: nothing copied into it loads or runs.
      const page = document.implementation.createHTMLDocument(document.title);
      const leading = (Array.isArray(context.leadingImages) ? context.leadingImages : [])
        .map(image => { const copy = page.importNode(image, false); return resolve(image, copy) ? copy : null; })
        .filter(Boolean);
      // Only the body's children are copied, so a page-wide root does not nest one body in another.
      const body = page.createElement('article');
      body.append(...[...context.root.childNodes].map(node => page.importNode(node, true)));
      const shown = [...context.root.querySelectorAll('img')];
      [...body.querySelectorAll('img')].forEach((copy, index) => { if (!resolve(shown[index], copy)) copy.remove(); });
      body.prepend(...leading);

      body.querySelectorAll('script,style,noscript,template,iframe,frame,object,embed,form,input,button,select,textarea,link,meta')
        .forEach(node => node.remove());
      for (const node of [body, ...body.querySelectorAll('*')]) {
        for (const attribute of [...node.attributes]) {
          if (/^on/i.test(attribute.name) || /^\s*javascript:/i.test(attribute.value)) node.removeAttribute(attribute.name);
        }
      }
      body.querySelectorAll('a[href]').forEach(link => {
        try { link.setAttribute('href', new URL(link.getAttribute('href'), location.href).href); }
        catch (_) { link.removeAttribute('href'); }
      });

      const meta = (name, value) => {
        if (!value) return;
        const node = page.createElement('meta');
        node.setAttribute('name', name);
        node.setAttribute('content', String(value));
        page.head.appendChild(node);
      };
      const charset = page.createElement('meta');
      charset.setAttribute('charset', 'utf-8');
      page.head.prepend(charset);
      const metadata = context.articleMetadata || {};
      meta('author', metadata.author);
      meta('article:published_time', metadata.publishedTime);
      page.body.appendChild(body);
      return JSON.stringify({state:'ready', html:'<!DOCTYPE html>' + page.documentElement.outerHTML, url, settle, images});
    })()
""".trimIndent()
