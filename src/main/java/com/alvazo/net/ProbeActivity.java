/*
 * Shows a router check report for the address in the "ip" extra, falling back to 192.168.1.1.
 * onCreate builds a top bar with send and close buttons over a scrollable, selectable text view.
 * It then starts one background thread that tries plain HTTP on port 80 and then RouterProbe.fetch
 * on port 443. Each result reaches the screen through line, which posts to the UI thread, so the
 * view exists before the thread starts.
 */
package com.alvazo.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

/** فحص الراوتر: http على 80 و https بالتشفير القديم على 443، وتقرير يتبعت */
public class ProbeActivity extends Activity {
    String ip; TextView out;

    void line(final String s) {
        // The probe thread cannot touch views, so each line is posted to the UI thread in call
        // order.
        runOnUiThread(new Runnable() { public void run() { out.append(s + "\n"); } });
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ip = getIntent().getStringExtra("ip"); if (ip == null) ip = "192.168.1.1";

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0F1A2E"));
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor("#17264A")); bar.setPadding(8,24,8,8);
        // The shared text is read at click time, so pressing before both probes finish sends a
        // partial report.
        bar.addView(RouterActivity.btn(this, "📤 ابعت التقرير", new View.OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, out.getText().toString());
            startActivity(Intent.createChooser(i, "ابعت التقرير"));
        } }));
        bar.addView(RouterActivity.btn(this, "✕ إغلاق", new View.OnClickListener() { public void onClick(View v) { finish(); } }));
        root.addView(bar);

        out = new TextView(this); out.setTextColor(Color.parseColor("#E8EEFC")); out.setTextSize(13);
        out.setPadding(24,24,24,24); out.setTextIsSelectable(true);
        out.setText("تقرير فحص الراوتر\nالعنوان: " + ip + "\n");
        ScrollView sv = new ScrollView(this); sv.addView(out);
        // Height 0 with weight 1 lets the scroll view take all space under the bar.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + "/").openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                // getResponseCode sends the request; any failure, including the 5 s timeouts, is
                // logged with the exception text instead.
                line("http (80): " + c.getResponseCode() + " " + c.getResponseMessage());
                c.disconnect();
            } catch (Exception e) { line("http (80): فشل — " + e); }
            // No login line is sent; null means no bytes came back or the connection failed,
            // otherwise only the status line is reported.
            String resp = RouterProbe.fetch(ip, 443, null);
            line("https (443، تشفير قديم): " + (resp == null ? "مفيش رد" : RouterProbe.statusOf(resp)));
        }}).start();
    }
}
