package com.alvazo.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** نافذة مدمجة داخل التطبيق (WebView) لإعدادات الراوتر */
public class RouterActivity extends Activity {
    /**
     * ip is the router host used to build every URL here; web, pb and addr are created in onCreate
     * and must exist before any toolbar method runs.
     */
    String ip; WebView web; ProgressBar pb; android.widget.EditText addr;
    /**
     * Set by go(), the address-bar Open button and a successful legacyOpen(), so a later go() from
     * the network callback or timer won't replace a page the user already opened.
     */
    boolean loaded = false;
    int httpRetries = 0;            // كم مرة جربنا http بعد فشل https
    /**
     * Last credentials entered in either login dialog; legacyOpen() turns them into a Basic
     * header, and a non-null lastUser stops it from prompting again on a 401.
     */
    String lastUser = null, lastPass = null;

    boolean isPrivate(String h) {
        if (h == null) return false;
        if (h.equals(ip)) return true;
        return h.startsWith("192.168.") || h.startsWith("10.")
            || h.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
    }

    /**
     * Instance shorthand that passes this activity as the Context.
     */
    Button btn(String t, View.OnClickListener c) { return btn(this, t, c); }

    /** زرار شريط الأدوات، بنفس الشكل في شاشة الراوتر وشاشة الفحص */
    static Button btn(android.content.Context x, String t, View.OnClickListener c) {
        Button b = new Button(x); b.setText(t); b.setTextColor(Color.parseColor("#FFB020"));
        b.setTextSize(13); b.setBackgroundColor(Color.parseColor("#2EFFB020")); b.setOnClickListener(c);
        // Width 0 with weight 1 gives every button in a row an equal share of it, so the seven
        // buttons in r2 are each a seventh of the row wide.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); p.setMargins(4,4,4,4);
        b.setLayoutParams(p); return b;
    }

    /**
     * Puts s on the clipboard as plain text; any exception is swallowed, and callers such as the
     * device buttons show their "copied" toast regardless.
     */
    void copyText(String s) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("alvazo", s));
        } catch (Exception ignored) {}
    }

    /** التقاط نص صفحة DSL Status (قسم DSL) عند فتحها يدويا */
    void capture() {
        // The script reads body.innerText of the window and recurses into its frames while depth
        // is below 3, joining their text with newlines; a frame whose document access throws
        // contributes an empty string.
        final String js = "(function(){function g(w,d){var t='';try{t=w.document.body.innerText||''}catch(e){return ''}"
            + "if(d<3){for(var i=0;i<w.frames.length;i++){t+='\\n'+g(w.frames[i],d+1)}}return t}return g(window,0)})()";
        web.evaluateJavascript(js, new android.webkit.ValueCallback<String>() {
            @Override public void onReceiveValue(String val) {
                String raw = "";
                // evaluateJavascript delivers the result JSON-encoded, so the JSON string literal
                // is decoded here; a null or any non-string result becomes an empty string.
                try { org.json.JSONTokener t = new org.json.JSONTokener(val); Object o = t.nextValue(); raw = (o instanceof String) ? (String) o : ""; }
                catch (Exception e) { raw = ""; }
                // Under 20 characters after trimming counts as no useful page, and the activity
                // stays open for another try.
                if (raw.trim().length() < 20) {
                    android.widget.Toast.makeText(RouterActivity.this,
                        "مفيش نص كفاية في الصفحة دي. افتح صفحة DSL Status الأول", android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // The text is left in a static field on MainActivity, and finish() then returns to
                // that screen.
                MainActivity.dslText = raw;
                android.widget.Toast.makeText(RouterActivity.this, "اتلقط النص. برجعك للتحليل", android.widget.Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** قائمة صفحات التحكم المحتملة في الراوترات */
    String[] ctrlPaths = {
        "/macfilter.cmd", "/wlmacflt.cmd", "/userRpm/MacFilterRpm.htm",
        "/userRpm/AccessCtrlAccessRulesCfgRpm.htm", "/accesscontrol.asp",
        "/access_control.htm", "/mac_filter.htm", "/macfilter.asp", "/qos.cmd" };
    /**
     * -1 means no control-page search is running; otherwise it is the index in ctrlPaths of the
     * page being tried, which the WebViewClient callbacks read.
     */
    int ctrlIdx = -1;
    int ctrlMiss = -1;              // صفحة التحكم اللي رجعت 404

    /**
     * Advances to the next candidate and clears the recorded miss, so starting from -1 the first
     * call loads ctrlPaths[0]. After the ninth path, ctrlIdx reaches 9, is reset to -1 and the
     * manual-search dialog is shown instead of a load.
     */
    void tryCtrl() {
        ctrlIdx++; ctrlMiss = -1;
        if (ctrlIdx >= ctrlPaths.length) {
            ctrlIdx = -1;
            new android.app.AlertDialog.Builder(this)
                .setTitle("مش لاقي صفحة التحكم")
                .setMessage("مش عارف أحدد صفحة الحظر في الراوتر ده تلقائيا.\n\n"
                    + "دوّر في قوائم الراوتر على صفحة اسمها:\n"
                    + "Access Control أو MAC Filter أو Wireless MAC Filter أو QoS أو Parental Control\n\n"
                    + "ولما تلاقيها الصق فيها الـ MAC اللي نسخته من قائمة الأجهزة.")
                .setPositiveButton("تمام", null).show();
            return;
        }
        // Always plain http on the default port, whatever scheme the current page uses.
        web.loadUrl("http://" + ip + ctrlPaths[ctrlIdx]);
    }

    /** تحليل الأجهزة المتصلة من أي صفحة (نص)، ولستها واقتراح فتح صفحة التحكم */
    void devices() {
        // Same frame-walking script as capture(), but it descends while depth is below 4, one
        // frame level deeper.
        final String js = "(function(){function g(w,d){var t='';try{t=w.document.body.innerText||''}catch(e){return ''}"
            + "if(d<4){for(var i=0;i<w.frames.length;i++){t+='\\n'+g(w.frames[i],d+1)}}return t}return g(window,0)})()";
        web.evaluateJavascript(js, new android.webkit.ValueCallback<String>() {
            @Override public void onReceiveValue(String val) {
                String raw = "";
                try { org.json.JSONTokener t = new org.json.JSONTokener(val); Object o = t.nextValue(); raw = (o instanceof String) ? (String) o : ""; }
                catch (Exception e) { raw = ""; }

                // حلِّل النص: أي سطر فيه MAC، ومعاه IP واسم لو موجودين
                final java.util.ArrayList<String[]> devs = new java.util.ArrayList<String[]>(); // mac, ip, name
                try {
                    // Each line of page text is scanned on its own, so a MAC is paired only with
                    // an IP and name from the same line.
                    String[] lines = raw.split("\\n");
                    // Matches six hex pairs joined by ':' or '-', in either letter case; the
                    // separators may be mixed within one address.
                    java.util.regex.Pattern mp = java.util.regex.Pattern.compile("(?i)[0-9a-f]{2}([:-][0-9a-f]{2}){5}");
                    // This local Pattern shadows the ip field inside this callback, so ip here is
                    // the regex, not the router host.
                    java.util.regex.Pattern ip = java.util.regex.Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
                    java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
                    for (String ln : lines) {
                        java.util.regex.Matcher mm = mp.matcher(ln);
                        while (mm.find()) {
                            String mac = mm.group();
                            // A MAC already seen earlier in the page is skipped, keeping the first
                            // line it appeared on; the comparison uses the text as matched, before
                            // uppercasing.
                            if (seen.contains(mac)) continue;
                            seen.add(mac);
                            java.util.regex.Matcher im = ip.matcher(ln);
                            // Only the first IPv4-looking token on the line is used, and an empty
                            // string when there is none.
                            String dip = im.find() ? im.group() : "";
                            String name = ln.replace(mac, "").trim();
                            if (dip.length() > 0) name = name.replace(dip, "").trim();
                            name = name.replaceAll("\\s+", " ");
                            if (name.length() > 40) name = name.substring(0, 40);
                            devs.add(new String[]{ mac.toUpperCase(), dip, name });
                        }
                    }
                } catch (Exception e) { }

                // No MAC anywhere on the page leads to a hint dialog rather than an empty list.
                if (devs.isEmpty()) {
                    new android.app.AlertDialog.Builder(RouterActivity.this)
                        .setTitle("الأجهزة المتصلة")
                        .setMessage("مفيش أجهزة ظاهرة في الصفحة دي.\n\n"
                            + "افتح من قوائم الراوتر صفحة زي: LAN أو DHCP أو Attached Devices أو «الأجهزة المتصلة»، وبعدين دوس «الأجهزة» تاني.")
                        .setPositiveButton("تمام", null).show();
                    return;
                }

                android.widget.LinearLayout box = new android.widget.LinearLayout(RouterActivity.this);
                box.setOrientation(android.widget.LinearLayout.VERTICAL);
                // 10dp converted to pixels for the current screen density.
                int pad = (int)(10 * getResources().getDisplayMetrics().density);
                box.setPadding(pad, pad/2, pad, 0);

                android.widget.TextView intro = new android.widget.TextView(RouterActivity.this);
                intro.setText("لقيت " + devs.size() + " جهاز في الصفحة دي. دوس على أي جهاز عشان تنسخ الـ MAC بتاعه (هتحتاجه في صفحة الحظر أو تحديد السرعة).");
                intro.setTextColor(Color.parseColor("#E8EEFC")); intro.setTextSize(13); intro.setPadding(0,0,0,pad);
                box.addView(intro);

                for (final String[] d : devs) {
                    Button b = new Button(RouterActivity.this);
                    b.setAllCaps(false);
                    // The label shows the MAC, then the IP after a separator if one was found,
                    // then the name on a second line only when it is longer than one character.
                    String label = d[0] + (d[1].length() > 0 ? "   ·   " + d[1] : "") + (d[2].length() > 1 ? "\n" + d[2] : "");
                    b.setText(label);
                    b.setTextSize(13); b.setTextColor(Color.parseColor("#E8EEFC"));
                    b.setBackgroundColor(Color.parseColor("#22FFFFFF"));
                    b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // Tapping copies d[0], the uppercased MAC.
                        copyText(d[0]);
                        android.widget.Toast.makeText(RouterActivity.this, "اتنسخ الـ MAC: " + d[0] + " — الصقه في صفحة الحظر أو تحديد السرعة في الراوتر", android.widget.Toast.LENGTH_LONG).show();
                    }});
                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0,4,0,4); box.addView(b, lp);
                }
                android.widget.TextView note = new android.widget.TextView(RouterActivity.this);
                note.setText("حظر جهاز أو تحديد سرعته بيتم من صفحة الراوتر نفسها. الزرار اللي تحت بيحاول يفتح صفحة الحظر/التحديد المعروفة في الراوتر ده. لو مش لقاها هيقولك تدوّر عليها فين.");
                note.setTextColor(Color.parseColor("#9FB0D3")); note.setTextSize(12); note.setPadding(0,pad,0,0);
                box.addView(note);

                android.widget.ScrollView sv = new android.widget.ScrollView(RouterActivity.this);
                sv.addView(box);
                new android.app.AlertDialog.Builder(RouterActivity.this)
                    .setTitle("📱 الأجهزة المتصلة")
                    .setView(sv)
                    .setPositiveButton("🚫 افتح صفحة الحظر/التحديد", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            // Resetting to -1 makes tryCtrl() begin at the first path even if an
                            // earlier search stopped partway.
                            ctrlIdx = -1;
                            android.widget.Toast.makeText(RouterActivity.this, "بدوّر على صفحة الحظر في الراوتر...", android.widget.Toast.LENGTH_SHORT).show();
                            tryCtrl();
                        } })
                    .setNegativeButton("إغلاق", null).show();
            }
        });
    }

    /** فتح صفحة الراوتر بالتشفير القديم (TLS 1.0/1.1) من جوه التطبيق */
    void legacyOpen() {
        android.widget.Toast.makeText(this, "بجرب أفتح الراوتر بالوضع القديم (TLS 1.0/1.1)...", android.widget.Toast.LENGTH_LONG).show();
        // The fetch runs off the UI thread, and every UI change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() { public void run() {
            String auth = null;
            if (lastUser != null) {
                try {
                    String cred = lastUser + ":" + lastPass;
                    // Builds a Basic header from "user:pass" encoded as ISO-8859-1 bytes via
                    // RouterProbe.b64; an encoding failure just sends no header.
                    auth = "Authorization: Basic " + RouterProbe.b64(cred.getBytes("ISO-8859-1"));
                } catch (Exception e) { auth = null; }
            }
            final String resp = RouterProbe.fetch(ip, 443, auth);
            // The code below treats resp as a raw HTTP response: statusOf() reads its status and
            // the body starts after the first blank line. Null shows the failure dialog and ends
            // the thread.
            if (resp == null) {
                runOnUiThread(new Runnable() { public void run() {
                    new android.app.AlertDialog.Builder(RouterActivity.this)
                        .setTitle("الوضع القديم منفعش")
                        .setMessage("الراوتر مردش حتى على التشفير القديم. دي حالة نادرة: الراوتر غالبا محتاج إعادة تشغيل أو تحديث من مزوّد الخدمة. جرّب زرار «🧪 فحص» وابعت التقرير.")
                        .setPositiveButton("تمام", null).show();
                } }); return;
            }
            String code = RouterProbe.statusOf(resp);
            // A 401 with no stored credentials asks for them, and askLegacyCreds() then calls
            // legacyOpen() again. Once lastUser is set, a 401 falls through and its body is shown
            // like any other page.
            if (code.contains("401") && lastUser == null) {
                runOnUiThread(new Runnable() { public void run() { askLegacyCreds(); } });
                return;
            }
            // The first blank line separates headers from body, and +4 skips the CRLFCRLF itself;
            // without one, the whole response is shown.
            int bodyStart = resp.indexOf("\r\n\r\n");
            final String html = bodyStart >= 0 ? resp.substring(bodyStart + 4) : resp;
            final String banner = "<div dir='rtl' style='font-family:sans-serif;background:#5a1f78;color:#fff;" +
                "padding:10px;margin:0 0 10px;border-radius:8px;font-size:14px;line-height:1.8'>" +
                "🔓 <b>الوضع القديم</b> — الصفحة دي اتفتحت بتشفير قديم من جوه التطبيق. " +
                "القراية والتقاط الـ DSL (زرار 📥 فوق) شغالين عادي، لكن التنقل والتعديل محدودين. " +
                "لو محتاج تعدّل إعدادات، استخدم متصفح قديم على كمبيوتر.</div>";
            runOnUiThread(new Runnable() { public void run() {
                loaded = true;
                // The https base URL lets relative links and resources in the fetched HTML resolve
                // against the router; loaded is set first so a pending go() cannot replace this
                // page.
                web.loadDataWithBaseURL("https://" + ip + "/", banner + html, "text/html", "utf-8", null);
            } });
        }}).start();
    }

    /**
     * Same fields as the WebView login dialog, but confirming stores them and reruns legacyOpen()
     * instead of answering an HttpAuthHandler; cancelling does nothing.
     */
    void askLegacyCreds() {
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL); box.setPadding(30,10,30,0);
        final android.widget.EditText eu = new android.widget.EditText(this); eu.setHint("اسم المستخدم (غالبا admin)");
        final android.widget.EditText ep = new android.widget.EditText(this); ep.setHint("الباسورد");
        ep.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(eu); box.addView(ep);
        new android.app.AlertDialog.Builder(this).setTitle("الراوتر بيطلب دخول").setView(box)
            .setPositiveButton("دخول", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    lastUser = eu.getText().toString(); lastPass = ep.getText().toString();
                    legacyOpen();
                }}).setNegativeButton("إلغاء", null).show();
    }

    void go() {
        // Runs at most once: whichever of the Wi-Fi callback, the exception fallback or the 1500
        // ms timer comes first loads the router, and the rest return.
        if (loaded) return; loaded = true;
        web.loadUrl("http://" + ip);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ip = getIntent().getStringExtra("ip"); if (ip == null) ip = "192.168.1.1";

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0F1A2E"));

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#17264A")); bar.setPadding(8,24,8,8);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        addr = new android.widget.EditText(this); addr.setTextColor(Color.parseColor("#E8EEFC")); addr.setTextSize(13);
        addr.setBackgroundColor(Color.parseColor("#0F1A2E")); addr.setPadding(10,4,10,4);
        addr.setSingleLine(true); addr.setSelectAllOnFocus(true);
        addr.setText("http://" + ip);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); ap.setMargins(4,4,4,4);
        row.addView(addr, ap);
        row.addView(btn("افتح", new View.OnClickListener() { public void onClick(View v) {
            String u = addr.getText().toString().trim();
            if (u.length() == 0) return;
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
            loaded = true; web.loadUrl(u);
        } }));
        bar.addView(row);
        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        r2.addView(btn("✕ إغلاق", new View.OnClickListener() { public void onClick(View v) { finish(); } }));
        r2.addView(btn("↻ تحديث", new View.OnClickListener() { public void onClick(View v) { web.reload(); } }));
        // زرار الالتقاط: يلقط نص الصفحة المفتوحة حاليا
        r2.addView(btn("📥 DSL", new View.OnClickListener() { public void onClick(View v) {
            capture();
        } }));
        r2.addView(btn("📱 الأجهزة", new View.OnClickListener() { public void onClick(View v) {
            devices();
        } }));
        r2.addView(btn("🔓 قديم", new View.OnClickListener() { public void onClick(View v) {
            legacyOpen();
        } }));
        r2.addView(btn("🧪 فحص", new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(RouterActivity.this, ProbeActivity.class).putExtra("ip", ip));
        } }));
        r2.addView(btn("◀ رجوع", new View.OnClickListener() { public void onClick(View v) {
            // Same as the system back key: WebView history first, then leave.
            if (web.canGoBack()) web.goBack(); else finish();
        } }));
        bar.addView(r2); root.addView(bar);

        pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); pb.setMax(100);
        // A fixed 8-pixel-high horizontal bar; its progress comes from onProgressChanged.
        root.addView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8));

        web = new WebView(this); web.setBackgroundColor(Color.WHITE);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true); ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(true); ws.setBuiltInZoomControls(true); ws.setDisplayZoomControls(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView v, int p) {
                // Hidden once progress reaches 100 and shown again for any later load.
                pb.setProgress(p); pb.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            public boolean onJsAlert(WebView v, String url, String msg, final JsResult res) {
                // The dialog can't be dismissed without its button, so res.confirm() always runs
                // and the page's script, blocked until the JsResult is answered, resumes.
                // Returning true tells the WebView the alert is handled here.
                new android.app.AlertDialog.Builder(RouterActivity.this).setMessage(msg)
                    .setPositiveButton("تمام", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { res.confirm(); }})
                    .setCancelable(false).show();
                return true;
            }
            public boolean onJsConfirm(WebView v, String url, String msg, final JsResult res) {
                // Likewise for confirm(): OK maps to confirm and Cancel to cancel, and because the
                // dialog isn't cancelable one of them always runs.
                new android.app.AlertDialog.Builder(RouterActivity.this).setMessage(msg)
                    .setPositiveButton("تمام", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { res.confirm(); }})
                    .setNegativeButton("إلغاء", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { res.cancel(); }})
                    .setCancelable(false).show();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                String host = Uri.parse(e.getUrl()).getHost();
                if (isPrivate(host)) h.proceed(); else h.cancel();
            }
            // Keeps the address field in step with each navigation the WebView starts, including
            // redirects and back/forward.
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap f) { addr.setText(url); }
            @Override public void onReceivedHttpAuthRequest(WebView v, final HttpAuthHandler h, String host, String realm) {
                android.widget.LinearLayout box = new android.widget.LinearLayout(RouterActivity.this);
                box.setOrientation(android.widget.LinearLayout.VERTICAL); box.setPadding(30,10,30,0);
                final android.widget.EditText eu = new android.widget.EditText(RouterActivity.this); eu.setHint("اسم المستخدم");
                final android.widget.EditText ep = new android.widget.EditText(RouterActivity.this); ep.setHint("الباسورد");
                ep.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                box.addView(eu); box.addView(ep);
                new android.app.AlertDialog.Builder(RouterActivity.this).setTitle("الراوتر بيطلب دخول").setView(box)
                    .setPositiveButton("دخول", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            // Saved before answering the handler so the legacy mode can reuse the
                            // same login.
                            lastUser = eu.getText().toString(); lastPass = ep.getText().toString();
                            h.proceed(lastUser, lastPass);
                        }}).setNegativeButton("إلغاء", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { h.cancel(); }}).show();
            }
            // لو الصفحة اللي بجرب أفتحها مش موجودة، أجرب صفحة تانية
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                try {
                    // Only a main-frame 404 during a control-page search counts; 404s of images or
                    // scripts, or outside a search, are ignored.
                    if (ctrlIdx >= 0 && req.isForMainFrame() && resp.getStatusCode() == 404) {
                        // Recording the miss lets onPageFinished ignore the router's 404 page. The
                        // cur check after the 250 ms delay stops the search from advancing if
                        // ctrlIdx has changed since this 404 was seen.
                        final int cur = ctrlIdx; ctrlMiss = cur;
                        v.postDelayed(new Runnable() { public void run() { if (ctrlIdx == cur) tryCtrl(); } }, 250);
                    }
                } catch (Throwable ignored) {}
            }
            @Override public void onPageFinished(WebView v, String url) {
                // صفحة الـ 404 بتخلص هي كمان، والـ tryCtrl اللي فوق هيجرب اللي بعدها
                if (ctrlIdx >= 0 && ctrlMiss == ctrlIdx) return;
                // Any other finished load during a search means the candidate page opened, so the
                // search stops at this index and the user is told to paste the MAC.
                if (ctrlIdx >= 0) {
                    ctrlIdx = -1;
                    android.widget.Toast.makeText(RouterActivity.this,
                        "فتحت صفحة من صفحات التحكم في الراوتر. الصق فيها الـ MAC اللي نسخته.",
                        android.widget.Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Failures of sub-resources are ignored; only the page itself gets the handling
                // below.
                if (!req.isForMainFrame()) return;
                String url = ""; try { if (req.getUrl() != null) url = req.getUrl().toString(); } catch (Exception x) {}
                String desc = String.valueOf(e.getDescription());
                String host = null; try { host = Uri.parse(url).getHost(); } catch (Exception ex) {}

                // TLS trouble is detected only from substrings of the error description text.
                boolean sslIssue = desc.indexOf("SSL") >= 0 || desc.indexOf("ERR_CERT") >= 0 || desc.indexOf("ERR_TLS") >= 0;

                // لحد محاولتين على http:// عشان لو الراوتر عنده صفحة بدون تشفير
                if (sslIssue && url.startsWith("https://") && isPrivate(host) && httpRetries < 2) {
                    // httpRetries is never reset, so at most two http fallbacks happen over the
                    // activity's life; the timestamp query makes each retry a distinct URL.
                    httpRetries++;
                    v.loadUrl("http://" + host + "/?r=" + System.currentTimeMillis());
                    return;
                }

                String msg = sslIssue
                  ? "<p>الراوتر بيرد باتصال مشفر (https) بإصدار تشفير قديم مش مدعوم في متصفحات الموبايل الحديثة، " +
                    "وده خلل في الراوتر نفسه مش في التطبيق. جرّبنا نفتح بالوضع العادي http أكتر من مرة. " +
                    "<b>جرّب زرار «🔓 قديم» فوق</b>: بيفتح الصفحة بتشفير قديم من جوه التطبيق، وتقدر تقراها وتلتقط منها بيانات الـ DSL. " +
                    "لو محتاج تعدّل إعدادات هتحتاج متصفح قديم على كمبيوتر.</p>"
                  : "<p>اتأكد إنك متصل بواي فاي الراوتر نفسه (مش باقة الموبايل)، وإن العنوان صح، وجرب تحديث.</p>";
                // The error page is built in-app with a null base URL and shows the configured ip
                // plus the raw error description.
                v.loadDataWithBaseURL(null,
                    "<html dir='rtl'><body style='font-family:sans-serif;padding:24px;background:#150a1e;color:#f1e8f7;line-height:2'>" +
                    "<h2>مش قادر أوصل للراوتر</h2><p>العنوان: " + ip + "</p>" + msg +
                    "<p style='color:#a995b8;font-size:13px'>تفاصيل: " + desc + "</p></body></html>",
                    "text/html", "utf-8", null);
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // اربط التطبيق بـ Wi-Fi حتى لو فيه أكتر من شبكة
        try {
            // Asks for a Wi-Fi network; when one becomes available the whole process is bound to
            // it, so the WebView's traffic goes over Wi-Fi even when another network is the
            // default, and go() then runs on the UI thread.
            cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            cb = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network n) {
                    try { cm.bindProcessToNetwork(n); } catch (Throwable t) {}
                    runOnUiThread(new Runnable() { public void run() { go(); } });
                }
            };
            // If building or requesting the network throws, the catch loads at once without any
            // binding.
            cm.requestNetwork(req, cb);
        } catch (Throwable e) { go(); }

        // Loads after 1.5 s even if no Wi-Fi callback arrives; go() ignores it when a load already
        // happened.
        web.postDelayed(new Runnable() { public void run() { go(); } }, 1500);
    }

    /**
     * Set only once onCreate reaches the network request; onDestroy checks both for null before
     * using them.
     */
    ConnectivityManager cm; ConnectivityManager.NetworkCallback cb;
    @Override protected void onDestroy() {
        try {
            if (cm != null && cb != null) {
                // Unregistering drops the network request, and binding to null returns the process
                // to the default network for the rest of the app.
                cm.unregisterNetworkCallback(cb);
                cm.bindProcessToNetwork(null);
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * The back key walks WebView history before closing the screen.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else finish(); }
}
