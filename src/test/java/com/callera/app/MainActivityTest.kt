package com.callera.app

import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun lancementChargeLePortail() {
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activite.findViewById<WebView>(R.id.webview)

        assertEquals(activite.getString(R.string.app_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }
}
