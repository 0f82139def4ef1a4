/*
 * Substitutes a base context expression into a browser script that narrows a ready capture context
 * to the single visible Baijiahao article and attaches its author and publish time.
 */
package com.mivatec.android

// 把基础上下文表达式代入百家号文章抓取脚本。
internal object BaijiahaoArticleCapture {
    /**
     * Every placeholder occurrence is replaced verbatim, so context must be a valid JavaScript
     * expression.
     */
    fun wrap(context: String): String =
        BAIJIAHAO_ARTICLE_CAPTURE_SCRIPT.replace("__MIVATEC_BASE_CONTEXT__", context)
}

/**
 * The script returns the context unchanged unless it is ready and article nodes exist. It returns
 * blocked unless exactly one of them is visible, and waiting if hasContent rejects that one. It
 * then needs exactly one visible header outside the article; mobile pages need header#landingHead
 * beside #mainContentContainer inside #content_wrapper. Each field is the trimmed text of one
 * visible node, or null if it is empty or longer than 300 characters for author or 120 for time.
 */
val BAIJIAHAO_ARTICLE_CAPTURE_SCRIPT = """((context) => {
  if (!context || context.state !== 'ready') return context;
  let root=context.root;
  const explicit=[...document.querySelectorAll('[data-testid=article],#mainContentContainer .mainContent')];
  if (!explicit.length) return context;
  const visible=node=>{
    if(!node.getClientRects().length) return false;
    for(let parent=node;parent;parent=parent.parentElement) {
      const style=getComputedStyle(parent);
      if(parent.hidden || style.display==='none' || style.visibility==='hidden' || style.opacity==='0') return false;
    }
    return true;
  };
  const articles=explicit.filter(visible);
  if(articles.length!==1) return {state:'blocked'};
  root=articles[0];
  if(!context.hasContent(root)) return {state:'waiting'};
  context={...context,root};
  const mobile=root.matches('#mainContentContainer .mainContent');
  const parent=root.parentElement;
  if(mobile && parent?.id!=='mainContentContainer') return context;
  const container=mobile ? parent.parentElement : parent;
  if(!container || ['body','html'].includes(container.localName) || (mobile && container.id!=='content_wrapper')) return context;
  const headers=(mobile ? [...container.children].filter(node=>node.localName==='header' && node.id==='landingHead')
    : [...container.querySelectorAll('#header')]).filter(visible);
  if(headers.length!==1 || root.contains(headers[0]) || headers[0].contains(root)) return context;
  const header=headers[0];
  const read=(selector,limit)=>{
    const nodes=[...header.querySelectorAll(selector)].filter(visible);
    if(nodes.length!==1) return null;
    const node=nodes[0];
    if(!visible(node)) return null;
    const value=node.textContent.trim();
    return value && value.length<=limit ? value : null;
  };
  return {...context,articleMetadata:{author:read(mobile ? '.authorName' : '[data-testid=author-name]',300),
    publishedTime:read(mobile ? '.publishTime' : '[data-testid=updatetime]',120)}};
})(__MIVATEC_BASE_CONTEXT__)"""
