/*
 * Produces a JavaScript function that runs on a context object and returns either that context
 * unchanged or a copy with a leadingImages list. It passes the context through as it is unless the
 * context's state is 'ready' and its root sits inside an '.article-main' element. Otherwise it
 * looks at images that are direct children of the article's '.article-img' containers and lie
 * outside the root. It keeps each one that is visible and whose data-original URL also appears on
 * an 'img-top' image in those containers and on a hidden image under 'p.h_main' inside the root.
 */
package com.mivatec.android

internal object JiemianArticleCapture {
    /**
     * Every occurrence of the placeholder is replaced by the given text as written, with no
     * escaping, so the caller must pass a complete JavaScript expression, such as a serialized
     * object.
     */
    fun wrap(context: String): String = JIEMIAN_ARTICLE_CAPTURE_SCRIPT
        .replace("__MIVATEC_BASE_CONTEXT__", context)
}

/**
 * URLs are compared after normalisation: the value is kept only if it is http or https and carries
 * no username or password, and its fragment is cut off, so links that differ only after '#' count
 * as one. A hidden original must fail the visibility walk while neither it nor its parent has the
 * hidden attribute. A later cover is dropped if any of its src, currentSrc or lazy-load keys
 * matches an image already accepted.
 */
val JIEMIAN_ARTICLE_CAPTURE_SCRIPT = """((context) => {
  if (!context || context.state !== 'ready') return context;
  const root = context.root;
  const article = root.closest('.article-main');
  if (!article) return context;
  const visible = image => {
    if (!image.getClientRects().length) return false;
    for (let node=image;node;node=node.parentElement) {
      const style=getComputedStyle(node);
      if (node.hidden || style.display==='none' || style.visibility==='hidden' || style.opacity==='0') return false;
    }
    return true;
  };
  const identity = value => {
    if (!value || /^(?:null|undefined)$/i.test(value)) return null;
    try {
      const url = document.createElement('a'); url.href = value;
      if (!['http:','https:'].includes(url.protocol) || url.username || url.password) return null;
      url.hash = '';
      return url.href;
    } catch (_) { return null; }
  };
  const keys = image => new Set([image.currentSrc,image.getAttribute('src'),
    image.getAttribute('data-original'),image.getAttribute('data-src'),image.getAttribute('data-lazy-src')]
    .map(identity).filter(Boolean));
  const overlaps = (a,b) => [...a].some(key => b.has(key));
  const hiddenOriginals = new Set([...root.querySelectorAll('p.h_main > img')]
    .filter(image => !visible(image) && !image.hidden && !image.parentElement.hidden)
    .map(image => identity(image.getAttribute('data-original'))).filter(Boolean));
  const leading = [];
  const seen = [];
  const containers=[...article.children].filter(node=>node.classList.contains('article-img'));
  const originals=new Set(containers.flatMap(container=>[...container.children])
    .filter(image=>image.localName==='img' && image.classList.contains('img-top'))
    .map(image=>identity(image.getAttribute('data-original'))).filter(Boolean));
  for (const container of containers) {
    const images=[...container.children].filter(node=>node.localName==='img');
    for (const image of images) {
      if (root.contains(image) || !visible(image)) continue;
      // The source itself links its visible cover to the hidden duplicate. Never guess by filename.
      const original = identity(image.getAttribute('data-original'));
      if (!original || !originals.has(original) || !hiddenOriginals.has(original)) continue;
      const imageKeys = keys(image);
      if (!imageKeys.size || seen.some(other => overlaps(other,imageKeys))) continue;
      seen.push(imageKeys);
      leading.push(image);
    }
  }
  return {...context,leadingImages:leading};
})(__MIVATEC_BASE_CONTEXT__)"""
