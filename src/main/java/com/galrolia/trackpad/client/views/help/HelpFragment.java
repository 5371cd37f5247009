/*
 * Shows one help page in a WebView and picks the raw HTML resource by the fragment's tag: about,
 * connect or gestures. The about page has its version and prompt placeholders filled in before
 * loading. A custom WebViewClient intercepts two placeholder link targets and opens the matching
 * string-resource URL with an ACTION_VIEW intent. Any other link is logged and left for the
 * WebView to load. Each view creation also reports a help event that carries the tag.
 */
package com.galrolia.trackpad.client.views.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.util.Metrics;
import com.galrolia.trackpad.shared.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends Fragment {

    /**
     * onCreateView compares getTag() against these values, so the fragment must be added under one
     * of them to show content.
     */
    public static final String TAG_CONNECT = "connect";
    public static final String TAG_GESTURES = "gestures";
    public static final String TAG_ABOUT = "about";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, container, false);

        _webView = (WebView) view.findViewById(R.id.help_fragment_webview);
        _webView.getSettings().setJavaScriptEnabled(true);

        _webView.setWebViewClient(_webViewClient);
        _webView.setWebChromeClient(new WebChromeClient() { // default behavior, but safe to have this

        });

        // An unmatched tag leaves this empty, so the WebView loads a blank page.
        String htmlString = "";

        if (getTag().equals(TAG_ABOUT)) {

            htmlString = loadTextFromResource(R.raw.help_about);
            htmlString = htmlString.replace("[VERSIONINFO]", "v" + Config.versionName());
            htmlString = htmlString.replace("[VERSIONPROMPT]", getString(R.string.help_freeprompt) );
        }
        else if (getTag().equals(TAG_CONNECT)) {
            htmlString = loadTextFromResource(R.raw.help_connect);
        }
        else if (getTag().equals(TAG_GESTURES)) {
            htmlString = loadTextFromResource(R.raw.help_gestures);
        }

        // The HTML is passed inline as data with this MIME type and encoding rather than loaded
        // from a URL.
        _webView.loadData(htmlString, "text/html", "utf-8");

        Metrics.event("help", getTag());

        return view;
    }

    /**
     * Opens the placeholder links of the help html in an external viewer.
     */
    private WebViewClient _webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true tells the WebView the app has handled the link and it must not load
            // it. Returning false lets the WebView load it as usual.
            boolean handled = true;

            if (url.equals("[APPURL]")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String u = getResources().getString(R.string.app_url);
                intent.setData(Uri.parse(u));
                startActivity(intent);
            }
            else if (url.equals("[PLAYFULLURL]")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String u = getResources().getString(R.string.googleplay_url);
                intent.setData(Uri.parse(u));
                startActivity(intent);
            }
            else {
                L.e("Unhandled url? " + url);
                handled = false;
            }

            return handled;
        }
    };

    private WebView _webView;

    /**
     * Reads help section text from raw resource.
     */
    private String loadTextFromResource(int resourceID){

        // Copies the stream one byte at a time into memory, then decodes all the bytes with the
        // platform default charset.
        InputStream inputStream = getResources().openRawResource(resourceID);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        }
        catch (IOException e) {
            L.e("Read error: " + e.getLocalizedMessage());
            // On a read error any partial content is dropped and null is returned.
            return null;
        }
        return byteArrayOutputStream.toString();
    }
}
