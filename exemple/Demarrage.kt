package com.callera.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import bouchons.PortailBouchon
import bouchons.ShadowFirebaseMessaging
import bouchons.chargerPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Le démarrage de l'app dans son hôte, Robolectric (pas un test) : fait la part de l'hôte,
 * crée MainActivity (create, start, resume) et affiche ce que l'app montre ; puis, comme le
 * WebView après le chargement de la page du portail (son bouchon), prend le cookie de session et
 * signale la fin du chargement : le jeton va du bouchon de Firebase au bouchon du portail par
 * PushTokenRegistrar. Enfin, l'app passe en arrière-plan (pause, stop).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class Demarrage {

    @Test
    fun demarrer() {
        val controleur = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val activite = controleur.get()
        val webView = activite.findViewById<WebView>(R.id.webview)
        val adresse = shadowOf(webView).lastLoadedUrl
        println("WebView : chargement demandé de $adresse")
        println("Écran :")
        afficher(activite.window.decorView.findViewById(android.R.id.content), "  ")

        val portail = PortailBouchon(adresse)
        try {
            CookieManager.getInstance().setCookie(adresse, chargerPage(adresse))
            shadowOf(webView).webViewClient.onPageFinished(webView, adresse)
            shadowOf(Looper.getMainLooper()).idle()
            val fin = System.currentTimeMillis() + 5_000
            while (portail.appels.size < 2 && System.currentTimeMillis() < fin) Thread.sleep(20)

            controleur.pause().stop()
            println("Arrière-plan : script demandé au WebView : ${shadowOf(webView).lastEvaluatedJavascript}")
        } finally {
            portail.arreter()
        }
    }

    private fun afficher(vue: View, retrait: String) {
        val id = if (vue.id != View.NO_ID) " #" + vue.resources.getResourceEntryName(vue.id) else ""
        val visible = if (vue.visibility == View.VISIBLE) "" else " (cachée)"
        println("$retrait${vue.javaClass.simpleName}$id$visible")
        if (vue is ViewGroup) for (i in 0 until vue.childCount) afficher(vue.getChildAt(i), "$retrait  ")
    }
}
