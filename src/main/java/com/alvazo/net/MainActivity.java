/*
 * Runs a network diagnostic inside a WebView whose page is served from bundled assets, and gives
 * that page a JavaScript bridge for starting scans, picking images, sharing, and reading Wi-Fi
 * state. A scan runs on a background thread: DNS timing, then TCP-connect latency to the gateway
 * and two public hosts, then multi-threaded HTTP download and upload throughput, with progress
 * pushed to the page as JSON through window.onScan. The volatile running and cancel flags are
 * shared by the bridge, the scan thread and the transfer workers; stop and the back button set
 * cancel, and every loop checks it. A captured or picked image is downscaled, turned upright,
 * saved as last.jpg in the cache and served to the page as /__img.jpg. Wi-Fi scans may first need
 * a runtime permission, and the scan resumes in onRequestPermissionsResult.
 */
package com.alvazo.net;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MainActivity extends Activity {
  WebView web;
  /**
   * scan() returns early while this is true, and the scan thread clears it when it finishes.
   */
  volatile boolean running=false;
  /**
   * The ping loop, the transfer sampler and every worker thread read this flag, so one write from
   * stop() or a back press ends all of them at their next check.
   */
  volatile boolean cancel=false;
  /**
   * evaluateJavascript must run on the UI thread, so calls from the scan and worker threads are
   * posted through runOnUiThread, and the result is discarded.
   */
  void js(final String code){ runOnUiThread(new Runnable(){public void run(){ web.evaluateJavascript(code,null);}}); }
  /**
   * obj is inserted raw as a JavaScript expression, so callers must pass a well-formed JSON
   * literal; the && guard does nothing if the page hasn't defined onScan.
   */
  void emit(String obj){ js("window.onScan&&window.onScan(" + obj + ")"); }

  /**
   * The speed-test service that the download and upload use; the DNS phase looks up its host.
   */
  String speedBase="https://speed.cloudflare.com";
  /**
   * The two public hosts whose TCP connect time on port 443 is measured.
   */
  String host1="1.1.1.1", host2="8.8.8.8";

  /**
   * The DHCP gateway int holds the first octet in its low byte, so it is unpacked from low to
   * high: 0x0101A8C0 gives 192.168.1.1. A zero value or any failure falls back to the fixed
   * default.
   */
  String gateway(){
    try{
      WifiManager wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      int g=wm.getDhcpInfo().gateway;
      if(g!=0) return (g&0xff)+"."+((g>>8)&0xff)+"."+((g>>16)&0xff)+"."+((g>>24)&0xff);
    }catch(Exception e){}
    return "192.168.1.1";
  }

  /**
   * Returns the TCP connect time in milliseconds, or -1 if the host didn't answer within
   * timeoutMs. Only the connect is timed, and the socket is closed once the end time is taken.
   */
  double probe(String host,int port,int timeoutMs){
    Socket s=new Socket();
    long t0=System.nanoTime();
    try{ s.connect(new InetSocketAddress(host,port),timeoutMs); long t=System.nanoTime(); try{s.close();}catch(Exception e){} return (t-t0)/1e6; }
    catch(java.net.ConnectException ce){
      // String.valueOf turns a null message into "null", so toLowerCase can't throw.
      String msg=String.valueOf(ce.getMessage()).toLowerCase();
      // a refused connection still means the host answered
      if(msg.contains("refused")||msg.contains("econnrefused")){ long t=System.nanoTime(); try{s.close();}catch(Exception e){} return (t-t0)/1e6; }
      // Other connect failures, such as an unreachable host, count as no answer.
      try{s.close();}catch(Exception e){}
      return -1;
    }catch(Exception e){ try{s.close();}catch(Exception ex){} return -1; }
  }

  /**
   * Mean, minimum, jitter (the mean absolute difference between consecutive samples) and loss (the
   * percent of sent probes with no answer). Samples 10, 14, 12 with sent 4 give avg 12.0, min
   * 10.0, jitter (4+2)/2=3.0 and loss 25.0. With no samples every other field stays 0 and loss is
   * 100.
   */
  String stats(ArrayList<Double> r,int sent){
    double avg=0,mn=0,jit=0;
    if(r.size()>0){
      double s=0; for(double v:r) s+=v; avg=s/r.size(); mn=Collections.min(r);
      if(r.size()>1){ double d=0; for(int i=1;i<r.size();i++) d+=Math.abs(r.get(i)-r.get(i-1)); jit=d/(r.size()-1); }
    }
    double loss=(sent-r.size())*100.0/sent;
    // Locale.US keeps a dot as the decimal separator; a locale that uses commas would give JSON
    // the page can't parse.
    return "{\"n\":"+r.size()+",\"avg\":"+String.format(Locale.US,"%.1f",avg)+",\"min\":"+String.format(Locale.US,"%.1f",mn)+",\"jitter\":"+String.format(Locale.US,"%.1f",jit)+",\"loss\":"+String.format(Locale.US,"%.1f",loss)+"}";
  }

  /**
   * Runs every measurement on the caller's thread and reports each phase through emit, with all
   * results in the final done message. A DNS failure stops the scan early with an error phase.
   */
  void doScan() throws Exception{
    emit("{\"phase\":\"dns\"}");
    long dns=-1;
    // Times a single lookup in whole milliseconds; dns stays -1 if resolution throws.
    try{ long t=System.nanoTime(); InetAddress.getByName(new URL(speedBase).getHost()); dns=(System.nanoTime()-t)/1000000L; }catch(Exception e){}
    if(dns<0){ emit("{\"phase\":\"error\",\"msg\":\"nointernet\"}"); return; }

    emit("{\"phase\":\"ping\",\"p\":0}");
    String gw=gateway();
    int gport=80; int[] cand={80,443,53};
    // Keeps the first port that answers, whether open or refused; if none does, gport stays 80 and
    // the gateway samples may all be lost.
    for(int c:cand) if(probe(gw,c,700)>=0){ gport=c; break; }
    ArrayList<Double> gwr=new ArrayList<Double>(), e1r=new ArrayList<Double>(), e2r=new ArrayList<Double>();
    int n=20;
    // A cancel ends the rounds early, but stats still divides by the full n, so the rounds that
    // never ran count as loss.
    for(int i=0;i<n && !cancel;i++){
      double a=probe(gw,gport,1000); if(a>=0) gwr.add(a);
      double b=probe(host1,443,2000); if(b>=0) e1r.add(b);
      double c=probe(host2,443,2000); if(c>=0) e2r.add(c);
      emit("{\"phase\":\"ping\",\"p\":"+((i+1)/(double)n)+"}");
      try{Thread.sleep(100);}catch(Exception e){}
    }
    String gwJ=stats(gwr,n), e1J=stats(e1r,n), e2J=stats(e2r,n);

    double[] dl=transfer(true,8000);
    // If cancel is already set, transfer returns quickly, because its workers and sampling loop
    // exit at once and it reports zeros.
    double[] ul = cancel ? new double[]{0,0,0} : transfer(false,5000);

    emit("{\"phase\":\"done\",\"dns\":"+dns+",\"gwStat\":"+gwJ+",\"e1\":"+e1J+",\"e2\":"+e2J+",\"down\":"+String.format(Locale.US,"%.2f",dl[0])+",\"downPeak\":"+String.format(Locale.US,"%.2f",dl[1])+",\"downCv\":"+String.format(Locale.US,"%.3f",dl[2])+",\"up\":"+String.format(Locale.US,"%.2f",ul[0])+",\"cancel\":"+cancel+"}");
  }

  /**
   * Worker threads stream data to or from the speed-test service until the shared deadline, each
   * adding its bytes to total, while this thread samples total every 250 ms. Returns {average Mbps
   * after ramp-up, peak sample Mbps, coefficient of variation of the samples}.
   */
  double[] transfer(final boolean download,int ms) throws Exception{
    final AtomicLong total=new AtomicLong(0);
    final long t0=System.nanoTime();
    final long end=t0+ms*1000000L;
    int workers=download?4:3;
    Thread[] ts=new Thread[workers];
    for(int w=0;w<workers;w++){
      ts[w]=new Thread(new Runnable(){public void run(){
        // Each worker fills its buffer with random bytes once; uploads resend it every time, and
        // downloads only read into it.
        byte[] buf=new byte[65536]; new Random().nextBytes(buf);
        // Each pass opens a new connection, and a failed pass sleeps 200 ms before retrying, until
        // the deadline or cancel.
        while(System.nanoTime()<end && !cancel){
          HttpURLConnection c=null;
          try{
            if(download){
              // The large body lets one request fill the window; the read loop stops at the
              // deadline or on cancel, not at the end of the body.
              URL u=new URL(speedBase+"/__down?bytes=25000000");
              c=(HttpURLConnection)u.openConnection(); c.setConnectTimeout(4000); c.setReadTimeout(4000);
              InputStream in=c.getInputStream(); int r;
              while(System.nanoTime()<end && !cancel && (r=in.read(buf))>0) total.addAndGet(r);
            }else{
              URL u=new URL(speedBase+"/__up");
              c=(HttpURLConnection)u.openConnection(); c.setConnectTimeout(4000); c.setReadTimeout(8000);
              c.setDoOutput(true); c.setRequestMethod("POST");
              // Streaming mode sends the 4 MiB body without buffering it all in memory, and the
              // declared length must match the bytes written.
              c.setFixedLengthStreamingMode(4*1024*1024);
              OutputStream o=c.getOutputStream(); long sent=0;
              // Bytes count as soon as they are written and flushed, so the rate reflects data
              // passed to the stream.
              while(sent<4*1024*1024 && System.nanoTime()<end && !cancel){ o.write(buf,0,65536); o.flush(); sent+=65536; total.addAndGet(65536); }
              try{o.close();}catch(Exception e){}
              // The response is read only when the whole declared body was written.
              try{ if(sent>=4*1024*1024) c.getResponseCode(); }catch(Exception e){}
            }
          }catch(Exception e){ try{Thread.sleep(200);}catch(Exception e2){} }
          finally{ if(c!=null)try{c.disconnect();}catch(Exception e){} }
        }
      }});
      ts[w].start();
    }
    // the first 1.5 s are ramp-up and are left out of the average
    long tstart=t0, lastT=t0, rampT=0; long lastB=0, startB=0;
    // spds holds one rate per 250 ms interval, and only after ramp-up.
    ArrayList<Double> spds=new ArrayList<Double>(); double peak=0; boolean rampDone=false;
    while(System.nanoTime()<end && !cancel){
      try{Thread.sleep(250);}catch(Exception e){}
      long now=System.nanoTime(); long b=total.get();
      // Rate over the last interval: 3,125,000 bytes in 0.25 s gives 3,125,000*8/0.25/1e6 = 100
      // Mbps.
      double mbps=(b-lastB)*8.0/((now-lastT)/1e9)/1e6;
      double elapsed=(now-tstart)/1e9;
      // The first sample after ramp-up sets startB and rampT, the baseline that the final average
      // is measured from.
      if(elapsed>1.5){ spds.add(mbps); if(mbps>peak)peak=mbps; if(!rampDone){startB=b;rampT=now;rampDone=true;} }
      // p is the elapsed fraction of the window, capped at 1.
      emit("{\"phase\":\""+(download?"down":"up")+"\",\"mbps\":"+String.format(Locale.US,"%.1f",mbps)+",\"p\":"+Math.min(1.0,(now-tstart)/1e6/ms)+"}");
      lastT=now; lastB=b;
    }
    // Waits up to 1.5 s per worker; fin is taken after the joins, so bytes arriving during the
    // wait still count.
    for(Thread t:ts) try{t.join(1500);}catch(Exception e){}
    long fin=System.nanoTime(); double avg=0;
    // If ramp-up never finished, because the window was short or the scan was cancelled, avg stays
    // 0.
    if(rampDone && fin>rampT) avg=(total.get()-startB)*8.0/((fin-rampT)/1e9)/1e6;
    double cv=0;
    // cv is the population standard deviation divided by the mean, and needs more than two
    // samples: 80, 100, 120 give mean 100, deviation ≈16.3, cv ≈0.163.
    if(spds.size()>2){
      double s=0; for(double v:spds) s+=v; double mean=s/spds.size();
      double v=0; for(double x:spds) v+=(x-mean)*(x-mean); v=Math.sqrt(v/spds.size()); cv=mean>0?v/mean:0;
    }
    return new double[]{avg,peak,cv};
  }

  /**
   * A pending value goes to the page on the next onResume and is then cleared, so it is delivered
   * once.
   */
  static volatile String dslText=null;

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    // Keeps the screen awake through the long transfer phases.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    web=new WebView(this);
    web.setBackgroundColor(Color.parseColor("#150a1e"));
    WebSettings s=web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    web.setWebChromeClient(new WebChromeClient());
    // Requests to the alvazo.local host are answered locally, from the app's assets or from the
    // cached image at /__img.jpg; returning null lets the WebView load any other host normally.
    web.setWebViewClient(new WebViewClient(){
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req){
        try{
          android.net.Uri u=req.getUrl();
          if(!"alvazo.local".equals(u.getHost())) return null;
          String path=u.getPath();
          if(path==null || path.equals("/")) path="/index.html";
          InputStream is; String mime="application/octet-stream";
          if(path.equals("/__img.jpg")){
            is=new FileInputStream(new File(getCacheDir(),"last.jpg")); mime="image/jpeg";
          }else{
            String asset=path.substring(1);
            is=getAssets().open(asset);
            if(asset.endsWith(".html")) mime="text/html";
            else if(asset.endsWith(".js")) mime="application/javascript";
            else if(asset.endsWith(".css")) mime="text/css";
            else if(asset.endsWith(".png")) mime="image/png";
          }
          // A charset is given only for text and JavaScript types.
          WebResourceResponse r=new WebResourceResponse(mime, mime.startsWith("text")||mime.contains("javascript")?"UTF-8":null, is);
          java.util.Map<String,String> h=new java.util.HashMap<String,String>();
          // The image URL never changes, so no-store makes the page fetch the new picture each
          // time.
          h.put("Access-Control-Allow-Origin","*"); h.put("Cache-Control","no-store");
          r.setResponseHeaders(h); return r;
        }catch(Exception e){
          // Any failure, such as a missing asset or no image yet, becomes an empty 404.
          return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",new java.util.HashMap<String,String>(), new java.io.ByteArrayInputStream(new byte[0]));
        }
      }
      // Only the app's own page may reach the Android bridge, so a link to any other host opens
      // in the browser and not in this WebView.
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url){
        android.net.Uri u=android.net.Uri.parse(url);
        if("alvazo.local".equals(u.getHost())) return false;
        try{ startActivity(new Intent(Intent.ACTION_VIEW, u)); }catch(Exception e){}
        return true;
      }
    });
    // Bridge methods are called on a WebView background thread, which is why the UI work inside
    // them is posted with runOnUiThread.
    web.addJavascriptInterface(new Bridge(), "Android");
    setContentView(web);
    // This URL never reaches the network because the interceptor answers it.
    web.loadUrl("https://alvazo.local/index.html");
  }

  /**
   * Handles pickImage results: code 77 for a camera capture and 78 for a gallery pick. The camera
   * writes straight into cam.jpg, while a picked image is first copied from its content URI into
   * in.jpg, so both paths then decode a plain file.
   */
  @Override protected void onActivityResult(int req,int res,android.content.Intent data){
    super.onActivityResult(req,res,data);
    if(res!=RESULT_OK||(req!=77&&req!=78)) return;
    try{
      File out=new File(getCacheDir(),"in.jpg");
      if(req==77){ out=new File(getCacheDir(),"cam.jpg"); }
      else{
        try(InputStream in=getContentResolver().openInputStream(data.getData());
            FileOutputStream o=new FileOutputStream(out)){
          byte[] buf=new byte[65536]; int n;
          while((n=in.read(buf))>0) o.write(buf,0,n);
        }
      }
      BitmapFactory.Options ob=new BitmapFactory.Options(); ob.inJustDecodeBounds=true;
      BitmapFactory.decodeFile(out.getPath(),ob);
      // Picks a power-of-two sample size that brings the longer side to at most 3600 px: for 8000
      // px, 8000/2=4000 is too big and 8000/4=2000 fits, so sample is 4.
      int sample=1; int maxdim=Math.max(ob.outWidth,ob.outHeight);
      while(maxdim/sample>3600) sample*=2;
      BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=sample;
      Bitmap bmp=BitmapFactory.decodeFile(out.getPath(),o2);
      if(bmp==null){ js("toast('\u0645\u0642\u062f\u0631\u062a\u0634 \u0623\u0642\u0631\u0627 \u0627\u0644\u0635\u0648\u0631\u0629 \u062f\u064a')"); return; }
      int rot=0;
      try{
        ExifInterface ex=new ExifInterface(out.getPath());
        int o=ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
        // EXIF orientations 6, 3 and 8 map to rotations of 90, 180 and 270 degrees; any other
        // value, or unreadable EXIF, leaves the image as decoded.
        if(o==6) rot=90; else if(o==3) rot=180; else if(o==8) rot=270;
      }catch(Exception e){}
      if(rot!=0){ Matrix m=new Matrix(); m.postRotate(rot); bmp=Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m,true); }
      // Bitmap.compress writes no orientation tag, so the saved pixels must already be upright.
      FileOutputStream keep=new FileOutputStream(new File(getCacheDir(),"last.jpg"));
      bmp.compress(Bitmap.CompressFormat.JPEG,90,keep); keep.close();
      js("window.onImg&&window.onImg('/__img.jpg')");
    }catch(Exception e){ js("toast('\u062d\u0635\u0644 \u062e\u0637\u0623 \u0641\u064a \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0635\u0648\u0631\u0629')"); }
  }

  @Override protected void onResume(){
    super.onResume();
    String pend=dslText;
    // JSONObject.quote turns the text into a quoted, escaped string literal that the page can use
    // as-is.
    if(pend!=null){ dslText=null; js("window.onDsl&&window.onDsl("+JSONObject.quote(pend)+")"); }
  }

  /**
   * Setting cancel makes a running scan's loops stop on their next check.
   */
  @Override public void onBackPressed(){ cancel=true; finish(); }

  /**
   * Set only when scanWifi asks for permission, so a permission result that no scan is waiting for
   * is ignored.
   */
  boolean pendingWifiScan=false;
  @Override public void onRequestPermissionsResult(int req,String[] p,int[] res){
    if(req==55 && pendingWifiScan){
      pendingWifiScan=false;
      if(res.length>0 && res[0]==PackageManager.PERMISSION_GRANTED) doWifiScan();
      else js("window.onWifiScan&&window.onWifiScan({\"error\":\"perm\"})");
    }
  }
  void doWifiScan(){
    try{
      final WifiManager wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // startScan may be refused or may throw; the results the system already holds are read
      // either way.
      try{ wm.startScan(); }catch(Throwable t){}
      // Reads the results 2 s later on the UI thread through the WebView's handler.
      web.postDelayed(new Runnable(){public void run(){
        try{
          List<ScanResult> r=wm.getScanResults();
          StringBuilder sb=new StringBuilder("{\"nets\":[");
          boolean first=true;
          if(r!=null) for(ScanResult x:r){
            if(!first)sb.append(","); first=false;
            // Backslashes and double quotes are replaced so the SSID can't break the hand-built
            // JSON.
            String ssid= x.SSID==null? "" : x.SSID.replace("\\"," ").replace("\"","'");
            sb.append("{\"ssid\":\"").append(ssid).append("\",\"freq\":").append(x.frequency).append(",\"level\":").append(x.level).append("}");
          }
          sb.append("]}");
          js("window.onWifiScan&&window.onWifiScan("+sb.toString()+")");
        }catch(Throwable e){ js("window.onWifiScan&&window.onWifiScan({\"error\":\"scan\"})"); }
      }},2000);
    }catch(Throwable t){ js("window.onWifiScan&&window.onWifiScan({\"error\":\"wifi\"})"); }
  }

  class Bridge {
    /**
     * Network type, plus RSSI, link speed and frequency when on Wi-Fi; any value that can't be
     * read stays 0.
     */
    @JavascriptInterface public String info(){
      String wtype="none"; int rssi=0,link=0;
      int freq=0;
      try{
        ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo a=cm.getActiveNetworkInfo();
        if(a!=null&&a.isConnected()){ if(a.getType()==ConnectivityManager.TYPE_WIFI) wtype="wifi"; else if(a.getType()==ConnectivityManager.TYPE_MOBILE) wtype="mobile"; else wtype="other"; }
        if(wtype.equals("wifi")){
          WifiManager wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          WifiInfo wi=wm.getConnectionInfo();
          if(wi!=null){ rssi=wi.getRssi(); link=wi.getLinkSpeed();
            try{ freq=wi.getFrequency(); }catch(Throwable t){} }
        }
      }catch(Exception e){}
      return "{\"type\":\""+wtype+"\",\"rssi\":"+rssi+",\"link\":"+link+",\"freq\":"+freq+",\"gw\":\""+gateway()+"\"}";
    }
    @JavascriptInterface public void pickImage(final int mode){
      runOnUiThread(new Runnable(){public void run(){
        try{
          if(mode==1){
            File cam=new File(getCacheDir(),"cam.jpg");
            // Clears any earlier capture so that onActivityResult reads only this one's output.
            try{ cam.delete(); cam.createNewFile(); }catch(Exception e){}
            android.net.Uri u=android.net.Uri.parse("content://com.alvazo.net.img/cam.jpg");
            android.content.Intent c=new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            c.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,u);
            // The ClipData and grant flags give the camera app write access to the output URI.
            c.setClipData(android.content.ClipData.newRawUri("",u));
            c.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION|android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(c,77);
          }else{
            android.content.Intent i=new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            i.setType("image/*"); i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            startActivityForResult(android.content.Intent.createChooser(i,"\u0627\u062e\u062a\u0627\u0631 \u0635\u0648\u0631\u0629"),78);
          }
        }catch(Exception e){ js("toast('\u0645\u0642\u062f\u0631\u062a\u0634 \u0623\u0641\u062a\u062d \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0623\u0648 \u0627\u0644\u0645\u0639\u0631\u0636')"); }
      }});
    }
    @JavascriptInterface public void openRouter(final String ip){
      try{
        Intent i=new Intent(MainActivity.this,RouterActivity.class);
        // A null or empty ip falls back to the gateway address.
        i.putExtra("ip",(ip==null||ip.length()==0)?gateway():ip);
        startActivity(i);
      }catch(Exception e){}
    }
    @JavascriptInterface public void share(final String text){
      try{
        Intent i=new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain"); i.putExtra(android.content.Intent.EXTRA_TEXT,text);
        startActivity(android.content.Intent.createChooser(i,"\u0634\u0627\u0631\u0643"));
      }catch(Exception e){}
    }
    /**
     * Decodes the base64 payload into a fixed cache file that each call overwrites, then shares it
     * under a content URI whose last segment is the encoded name. The chooser is started on the UI
     * thread.
     */
    @JavascriptInterface public void shareFile(String name, String mime, String b64){
      try{
        File dir=new File(getCacheDir(),"share"); dir.mkdirs();
        File f=new File(dir,"f.bin");
        FileOutputStream o=new FileOutputStream(f);
        o.write(android.util.Base64.decode(b64,android.util.Base64.DEFAULT)); o.close();
        android.net.Uri u=android.net.Uri.parse("content://com.alvazo.net.share/"+android.net.Uri.encode(name));
        final android.content.Intent i=new android.content.Intent(android.content.Intent.ACTION_SEND);
        i.setType(mime);
        i.putExtra(android.content.Intent.EXTRA_STREAM,u);
        i.setClipData(android.content.ClipData.newRawUri("",u));
        i.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        runOnUiThread(new Runnable(){public void run(){ startActivity(android.content.Intent.createChooser(i,"\u0645\u0634\u0627\u0631\u0643\u0629")); }});
      }catch(Exception e){}
    }
    @JavascriptInterface public void copy(final String text){
      try{ ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cb.setPrimaryClip(ClipData.newPlainText("alvazo",text)); }catch(Exception e){}
    }
    @JavascriptInterface public void scan(){
      // cancel is reset so that an earlier stop doesn't end the new scan at once.
      if(running) return; running=true; cancel=false;
      // Any exception ends the scan with an error phase, with quotes in the message swapped for
      // apostrophes to keep the JSON valid; running is cleared on both paths.
      new Thread(new Runnable(){public void run(){ try{ doScan(); }catch(Throwable e){ emit("{\"phase\":\"error\",\"msg\":\""+String.valueOf(e.getMessage()).replace("\"","'")+"\"}"); } running=false; }}).start();
    }
    @JavascriptInterface public void stop(){ cancel=true; }
    @JavascriptInterface public void scanWifi(){
      runOnUiThread(new Runnable(){public void run(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
          // From API 33 a Wi-Fi scan needs NEARBY_WIFI_DEVICES, and before that fine location;
          // below API 23 no runtime request is made.
          String p=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
          if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED){
            pendingWifiScan=true;
            // onRequestPermissionsResult matches code 55 and runs doWifiScan if the permission was
            // granted.
            requestPermissions(new String[]{p},55);
            return;
          }
        }
        doWifiScan();
      }});
    }
  }
}
