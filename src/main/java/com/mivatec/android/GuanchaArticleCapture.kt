/*
 * Substitutes a caller-supplied JavaScript context expression into a script that, for a ready
 * context, picks the single visible .gc_content element as its root; contexts that are not ready,
 * and pages without candidates, pass through unchanged.
 */
package com.mivatec.android

internal object GuanchaArticleCapture {
    fun wrap(context: String): String =
        GUANCHA_ARTICLE_CAPTURE_SCRIPT.replace("__MIVATEC_BASE_CONTEXT__", context)
}

/**
 * Zero or several visible bodies give blocked, and one visible body that the context's hasContent
 * rejects gives waiting.
 */
val GUANCHA_ARTICLE_CAPTURE_SCRIPT = """((context)=>{
  if(!context || context.state!=='ready') return context;
  const candidates=[...document.querySelectorAll('.gc_content')];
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
  return {...context,root:bodies[0]};
})(__MIVATEC_BASE_CONTEXT__)"""
