package com.callera.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gestion des jetons FCM (push notifications).
 *
 * Le backend expose :
 *   - POST /push/enregistrer    → body: {"token": "...", "plateforme": "android"}
 *   - POST /push/desenregistrer → body: {"token": "..."}
 *
 * Ces appels passent par la session de l'utilisateur, donc les
 * cookies doivent etre presents dans le WebView. On les recupere via
 * CookieManager du WebView.
 *
 * Mode debug (MODE_DEBUG_PUSH = true) : les messages s'affichent
 * aussi en Toast natif.
 */
object PushTokenRegistrar {

    private const val TAG = "PortailPush"

    /** juste le host (sans le /push), on y ajoute la route /push/<action> */
    private fun baseUrl(context: Context): String {
        return context.getString(R.string.app_url).trimEnd('/')
    }

    /**
     * Enregistre le jeton push auprès du backend.
     */
    fun enregistrer(context: Context, token: String) {
        val endpoint = "${baseUrl(context)}/push/enregistrer"
        val corps = """{"token":"${echapper(token)}","plateforme":"android"}"""
        envoyer(context, endpoint, corps)
    }

    /**
     * Desenregistre le jeton push auprès du backend.
     */
    fun desenregistrer(context: Context, token: String) {
        val endpoint = "${baseUrl(context)}/push/desenregistrer"
        val corps = """{"token":"${echapper(token)}"}"""
        envoyer(context, endpoint, corps)
    }

    // Mets à true pour tester, false pour la prod
    private const val MODE_DEBUG_PUSH = false

    private fun debug(context: Context, message: String) {
        Log.d(TAG, message)
        if (MODE_DEBUG_PUSH) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context.applicationContext, "[Push] $message", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Recupere le jeton FCM courant et l'enregistre chez le backend.
     * Appelee a chaque onPageFinished.
     */
    fun enregistrerJetonActuel(context: Context) {
        try {
            debug(context, "verification du jeton FCM...")
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    debug(context, "jeton FCM obtenu, envoi au serveur...")
                    enregistrer(context, task.result)
                } else {
                    val err = "echec recuperation jeton FCM : ${task.exception?.message ?: "inconnue"}"
                    Log.w(TAG, err, task.exception)
                    debug(context, err)
                }
            }
        } catch (e: IllegalStateException) {
            val msg = "Firebase non initialise : ${e.message}"
            Log.w(TAG, msg, e)
            debug(context, msg)
        } catch (e: Exception) {
            val msg = "erreur inattendue : ${e.message}"
            Log.w(TAG, msg, e)
            debug(context, msg)
        }
    }

    private fun envoyer(context: Context, urlCible: String, corpsJson: String) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Récupère les cookies depuis le store du WebView — cela donne
                // la session de l'utilisateur connecté.
                val cookieMgr = CookieManager.getInstance()
                val cookies = cookieMgr.getCookie(urlCible)

                if (cookies.isNullOrEmpty()) {
                    debug(context, "pas de session active -- connecte-toi d'abord")
                    return@Thread
                }

                val url = URL(urlCible)
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Cookie", cookies)
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }

                conn.outputStream.use { os ->
                    os.write(corpsJson.toByteArray(Charsets.UTF_8))
                }

                val code = conn.responseCode
                Log.d(TAG, "$urlCible -> HTTP $code")
                if (code == HttpURLConnection.HTTP_OK) {
                    debug(context, "jeton enregistre avec succes (HTTP 200)")
                } else {
                    debug(context, "reponse serveur inattendue : HTTP $code")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erreur appel $urlCible", e)
                debug(context, "erreur reseau : ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun echapper(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
