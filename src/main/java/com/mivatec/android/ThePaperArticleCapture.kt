/*
 * Wraps the base capture context in a JavaScript expression. When the base context is ready, the
 * expression narrows its root to the single visible ThePaper body. More or fewer visible bodies,
 * or paywall markers, give blocked; a body without content gives waiting. The context is passed
 * through unchanged when it is not ready or no candidates exist.
 */
package com.mivatec.android

/**
 * ThePaper body extraction kept as one JavaScript expression that wraps the
 * base capture context.
 */
internal val THEPAPER_ARTICLE_CAPTURE_SCRIPT = """
((context)=>{
  if(!context || context.state!=='ready') return context;
  const candidates=[...document.querySelectorAll('[class^=cententWrap__]')];
  if(!candidates.length) return context;
  const visible=node=>{
    if(!node.getClientRects().length) return false;
    for(let parent=node;parent;parent=parent.parentElement){
      const style=getComputedStyle(parent);
      if(parent.hidden || style.display==='none' || style.visibility==='hidden' || style.opacity==='0') return false;
    }
    return true;
  };
  const bodies=candidates.filter(visible);
  if(bodies.length!==1) return {state:'blocked'};
  if(!context.hasContent(bodies[0])) return {state:'waiting'};
  // A legacy root may have been selected first; check the final body again.
  if(bodies[0].querySelector('[data-paywall],.paywall,.paywall-content,.vip-content-lock,.article-paywall')) return {state:'blocked'};
  return {...context,root:bodies[0]};
})(__MIVATEC_BASE_CONTEXT__)
""".trimIndent()

internal object ThePaperArticleCapture {
    // Every occurrence of the placeholder is replaced, so wrap("ctx") ends the expression with
    // "})(ctx)".
    fun wrap(context: String): String =
        THEPAPER_ARTICLE_CAPTURE_SCRIPT.replace("__MIVATEC_BASE_CONTEXT__", context)
}
