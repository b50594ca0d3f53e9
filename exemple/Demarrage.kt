package com.callera.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Le démarrage de l'app dans son hôte, Robolectric (pas un test) : fait la part de l'hôte,
 * crée MainActivity (create, start, resume) et affiche ce que l'app montre.
 */
@RunWith(RobolectricTestRunner::class)
class Demarrage {

    @Test
    fun demarrer() {
        val activite = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val webView = activite.findViewById<WebView>(R.id.webview)
        println("WebView : chargement demandé de ${shadowOf(webView).lastLoadedUrl}")
        println("Écran :")
        afficher(activite.window.decorView.findViewById(android.R.id.content), "  ")
    }

    private fun afficher(vue: View, retrait: String) {
        val id = if (vue.id != View.NO_ID) " #" + vue.resources.getResourceEntryName(vue.id) else ""
        val visible = if (vue.visibility == View.VISIBLE) "" else " (cachée)"
        println("$retrait${vue.javaClass.simpleName}$id$visible")
        if (vue is ViewGroup) for (i in 0 until vue.childCount) afficher(vue.getChildAt(i), "$retrait  ")
    }
}
