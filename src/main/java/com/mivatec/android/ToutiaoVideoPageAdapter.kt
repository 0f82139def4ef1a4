/*
 * Injects page behaviour as JavaScript kept in trimmed Kotlin strings, and
 * [ToutiaoVideoPageAdapter] hands these out together with a reading chrome script defined
 * elsewhere. The tap script and the video script share the window object. Both scripts write
 * window.__mivatecLastTap. The tap script records each press. The video script overwrites that
 * record with the fixed label '打开APP' just before clicking the top banner, so a reader of the
 * record sees the app-opening action rather than the button's own text. Each script checks its own
 * window flag first, so injecting it again into the same window changes nothing.
 */
package com.mivatec.android

/**
 * Replaces the site's player on /video/<digits> pages with a native <video> built from the same
 * HTTPS sources. Sources carrying a username or password are rejected, and a player with mediaKeys
 * set is left alone. The installed flag keeps it to one copy per window. The observer coalesces
 * DOM and src changes into one repair per animation frame. Because repair skips wrappers that
 * already hold [data-mivatec-video], rerunning it only re-hides the mask. Every press on the "关注"
 * button is blocked, but only a trusted click or touchend acts. The 600 ms guard lets one physical
 * tap, which fires both touchend and click, forward only once to the top banner. The recorded
 * label '打开APP' matches the 打开(?:今日头条)?(?:App|APP|应用) rule in TOUTIAO_DECIDE_APP_ATTEMPT_SCRIPT,
 * so it is classified 'open'.
 */
val TOUTIAO_VIDEO_SCRIPT: String = """
    (() => {
      if (!['m.toutiao.com','www.toutiao.com','toutiao.com'].includes(location.hostname) ||
          !/^\/video\/\d+\/?$/.test(location.pathname) || window.__mivatecVideoInstalled) return;
      window.__mivatecVideoInstalled = true;
      const safeUrl = value => {
        if (!value) return '';
        try { const u=new URL(value,location.href);return u.protocol==='https:' && !u.username && !u.password ? u.href : ''; }
        catch (_) { return ''; }
      };
      const repair = () => {
        document.querySelectorAll('.video-page-container .xgplayer-wrapper').forEach(wrapper => {
          const hidePromotion = () => {
            // This sibling transparent layer covers both play and fullscreen controls.
            // Remove it only when this exact video has a rendered playable source.
            const parent=wrapper.parentElement;
            if(parent?.classList.contains('short-video')) parent.querySelectorAll(':scope > .short-video-mask').forEach(mask=>{
              if(mask.style.display!=='none')mask.style.setProperty('display','none','important');
            });
          };
          if (wrapper.querySelector('[data-mivatec-video]')) {hidePromotion();return;}
          const old=wrapper.querySelector('.xgplayer video');
          if (!old || old.mediaKeys) return;
          const urls=[old.currentSrc,old.getAttribute('src'),...Array.from(old.querySelectorAll('source'),s=>s.getAttribute('src'))]
            .filter(Boolean).map(safeUrl).filter(Boolean);
          if (!urls.length) return; // A login/paywall/empty player is not a playable source.
          const native=document.createElement('video');
          native.setAttribute('data-mivatec-video','1');native.setAttribute('aria-label','视频播放器');
          native.controls=true;native.playsInline=true;native.preload='metadata';
          // Viewing only: Android has no download handler for source-site videos.
          // Keep the browser's play/seek/fullscreen controls; this is not access control.
          native.setAttribute('controlslist','nodownload');
          // Stop at the media element's bubble phase, AFTER its native controls handle
          // the event; window capture would disable playback/fullscreen themselves.
          ['pointerdown','pointerup','touchstart','touchend','click'].forEach(type=>
            native.addEventListener(type,event=>event.stopPropagation(),{passive:true}));
          // WebView can report a zero-height viewport while its reading pane is being attached.
          native.style.cssText='display:block;width:100%;height:auto;max-height:max(240px,70vh);object-fit:contain;background:#000;aspect-ratio:16/9';
          const restoreInline = () => {
            if(document.fullscreenElement || document.webkitFullscreenElement || native.webkitDisplayingFullscreen) return;
            // XGPlayer's document-level fullscreen listener survives its detached player
            // and can mark our video fixed/full-viewport on exit. Restore only our element.
            if(native.classList.contains('xgplayer-fullscreen-parent'))native.classList.remove('xgplayer-fullscreen-parent');
            for(const [key,value] of [['position','static'],['width','100%'],['height','auto'],
              ['max-height','max(240px, 70vh)'],['inset','auto'],['z-index','auto']]) {
              if(native.style.getPropertyValue(key)!==value)native.style.setProperty(key,value);
            }
          };
          let fitScheduled=false;
          const scheduleFit=()=>{
            if(fitScheduled)return;fitScheduled=true;requestAnimationFrame(()=>{fitScheduled=false;restoreInline();});
          };
          new MutationObserver(scheduleFit).observe(native,{attributes:true,attributeFilter:['class','style']});
          ['fullscreenchange','webkitfullscreenchange'].forEach(type=>document.addEventListener(type,scheduleFit));
          native.addEventListener('webkitendfullscreen',scheduleFit);
          const poster=safeUrl(old.getAttribute('poster')||'');if(poster)native.poster=poster;
          [...new Set(urls)].forEach(url=>{const s=document.createElement('source');s.src=url;native.appendChild(s);});
          const feedback=document.createElement('div');feedback.setAttribute('role','status');
          feedback.style.cssText='font-size:14px;line-height:1.5;padding:8px 0';feedback.hidden=true;
          native.addEventListener('loadedmetadata',()=>{
            if(native.videoWidth&&native.videoHeight)native.style.aspectRatio=native.videoWidth+'/'+native.videoHeight;
          });
          native.addEventListener('error',()=>{feedback.hidden=false;feedback.textContent='原网站视频暂时无法播放，可通过顶部入口在今日头条中查看。';});
          old.pause();
          wrapper.replaceChildren(native,feedback);
          restoreInline();
          hidePromotion();
          wrapper.style.setProperty('height','auto','important');wrapper.style.setProperty('top','0','important');
          // Release the detached site's player without persisting any video bytes.
          old.removeAttribute('src');old.querySelectorAll('source').forEach(s=>s.remove());old.load();
        });
      };
      const keepInPage = event => {
        const target=event.target instanceof Element ? event.target : null;
        if (!target) return;
        // Do not intercept native media events: WebView's internal play/fullscreen controls
        // need event propagation. App-store navigation is separately guarded by the host.
        if (target.closest('[data-mivatec-video]')) return;
        const follow=target.closest('.video-page-container .author .author-btn2');
        if (!follow || follow.textContent.trim()!=='关注') return;
        event.preventDefault();event.stopImmediatePropagation();
        if(event.type!=='click' && event.type!=='touchend')return;
        // Reuse the website's actual top-banner deep link/handler, including its video
        // route parameters. A canonical HTTPS video URL opens a different App screen.
        // This is a deliberate user's App-opening gesture, NOT an automated follow.
        if(!event.isTrusted)return;
        if(window.__mivatecVideoFollowAt && Date.now()-window.__mivatecVideoFollowAt<600)return;
        window.__mivatecVideoFollowAt=Date.now();
        const top=document.querySelector('.m-top-container .open');
        if(!top) {
          const note=document.createElement('div');note.setAttribute('role','status');
          note.textContent='打开入口暂时不可用，请稍后重试顶部“打开 App”。';
          if(!follow.parentElement.querySelector('[role="status"]'))follow.parentElement.appendChild(note);
          return;
        }
        window.__mivatecLastTap={label:'打开APP',at:Date.now()};
        top.click(); // Native WebView still checks the recent physical tap and asks for confirmation.
      };
      ['pointerdown','pointerup','touchstart','touchend','click'].forEach(type=>window.addEventListener(type,keepInPage,{capture:true,passive:false}));
      repair();let scheduled=false;
      new MutationObserver(()=>{
        if(scheduled)return;scheduled=true;requestAnimationFrame(()=>{scheduled=false;repair();});
      }).observe(document.documentElement,{subtree:true,childList:true,attributes:true,attributeFilter:['src']});
    })()
""".trimIndent()

/**
 * Records only the label (trimmed, at most 80 characters) and the time of each press into
 * __mivatecLastTap. TOUTIAO_DECIDE_APP_ATTEMPT_SCRIPT reads this within 3 s. The listeners are
 * passive and never cancel or stop the event, so scrolling and the native video controls are
 * unaffected.
 */
val TOUTIAO_VIDEO_TAP_SCRIPT: String = """
    (() => {
      if (window.__mivatecVideoTapInstalled) return;
      window.__mivatecVideoTapInstalled = true;
      const record = event => {
        const target = event.target instanceof Element ? event.target : null;
        if (!target) return;
        const control = target.closest('a,button,[role="button"]') || target;
        window.__mivatecLastTap = {label:(target.innerText || control.innerText || control.textContent || '').trim().slice(0,80), at:Date.now()};
      };
      ['pointerdown','touchstart'].forEach(type=>window.addEventListener(type,record,{capture:true,passive:true}));
    })()
""".trimIndent()

/**
 * Holds no state, so one shared instance serves every page. A tap on the video page's "关注" button
 * runs as follows. Pointerdown first reaches the window capture listeners: record stores '关注', and
 * keepInPage cancels the event. Touchend is trusted, so keepInPage sets __mivatecVideoFollowAt,
 * stores '打开APP' and clicks the banner. The click that follows within 600 ms is blocked and does
 * nothing more. The banner's synthetic click has isTrusted false and a target outside the follow
 * button, so keepInPage ignores it. The native video's stopPropagation runs at bubble time, after
 * these capture listeners, so presses on the video are still recorded.
 */
internal object ToutiaoVideoPageAdapter : SourcePageAdapter {
    // The getter builds a new list on each read. Order matters if the scripts run in list order.
    // Listeners on the same target and phase fire in the order they were added, so
    // TOUTIAO_VIDEO_TAP_SCRIPT's capture listener on window runs before keepInPage. It can then
    // record a pointerdown or touchstart on "关注" before stopImmediatePropagation, which would
    // otherwise suppress that later listener for that event.
    override val pageScripts: List<String>
        get() = listOf(TOUTIAO_VIDEO_TAP_SCRIPT, TOUTIAO_READING_CHROME_SCRIPT, TOUTIAO_VIDEO_SCRIPT)
}
