/*
 * Shows a web page inside a fragment. onCreateView inflates a layout with a toolbar, a WebView and
 * a spinner, and installs the toolbar as the host activity's action bar with an up arrow. It then
 * takes the title and URL from the arguments and starts loading. The nested client hides the
 * spinner when the page finishes; it can reach the fragment's spinner field because it is an inner
 * class.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.applyStatusBarInset

class WebpageFragment : Fragment() {
    /**
     * Nullable because the views exist only after onCreateView has inflated the layout.
     */
    private var webview: WebView? = null
    private var spinner: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<WebpageFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        Log.d("<AuroraBoard>", "<WebpageFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Log.d("<AuroraBoard>", "<WebpageFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_webpage, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.applyStatusBarInset()
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The title argument is optional; without it the toolbar keeps whatever title the layout
        // gives it.
        arguments?.getString("title")?.let {
            toolbar.title = it
        }

        webview = view.findViewById(R.id.webview)
        // This WebViewClient() is the inner class declared below, which shadows the platform name
        // here because android.webkit.WebViewClient is not imported.
        webview?.setWebViewClient(WebViewClient())
        // Without a url argument nothing loads, onPageFinished never fires, and the spinner stays
        // visible.
        arguments?.getString("url")?.let {
            webview?.loadUrl(it)
        }

        spinner = view.findViewById(R.id.spinner)

        Log.d("<AuroraBoard>", "<WebpageFragment><onCreateView> END")
        return view
    }

    inner class WebViewClient : android.webkit.WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // The spinner is looked up only after loadUrl has been called, so the field is read
            // when the callback runs; it does nothing while the field is null.
            spinner?.visibility = View.GONE
        }
    }
}
