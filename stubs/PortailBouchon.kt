package bouchons

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bouchon du backend du portail (le vrai ne peut pas être joint ici) : un petit serveur HTTP
 * sur la boucle locale, à l'adresse de app_url, qui répond à ce que l'app appelle.
 *  - GET /                     : une petite page, qui ouvre une session (cookie « session »).
 *  - POST /push/enregistrer    : {"token":"…","plateforme":"…"}, garde le jeton pour la session.
 *  - POST /push/desenregistrer : {"token":"…"}, retire le jeton (404 s'il est inconnu).
 *  - POST /verrou/lock         : verrouille la session.
 * Sans cookie d'une session ouverte : 401 ; un corps qui n'est pas le JSON attendu : 400.
 * Chaque appel traité est affiché.
 */
class PortailBouchon(adresse: String) {

    /** Jetons gardés, par session. */
    val jetons: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    val sessionsVerrouillees: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Les appels traités : « MÉTHODE chemin -> code ». */
    val appels: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val url = URL(adresse)
    private val serveur = HttpServer.create(InetSocketAddress(url.host, url.port), 0)

    init {
        serveur.createContext("/") { echange -> echange.use { traiter(it) } }
        serveur.start()
    }

    fun arreter() = serveur.stop(0)

    private fun traiter(e: HttpExchange) {
        val chemin = e.requestURI.path
        val session = e.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        var page = ""
        val code = when {
            e.requestMethod == "GET" && chemin == "/" -> {
                val id = UUID.randomUUID().toString()
                jetons[id] = ConcurrentHashMap.newKeySet()
                e.responseHeaders.add("Set-Cookie", "session=$id; Path=/")
                page = "<html><body><h1>Portail</h1></body></html>"
                200
            }
            session == null || session !in jetons -> 401
            e.requestMethod != "POST" -> 405
            chemin == "/verrou/lock" -> { sessionsVerrouillees += session; 200 }
            chemin == "/push/enregistrer" || chemin == "/push/desenregistrer" -> {
                val json = try { JSONObject(String(e.requestBody.readBytes(), Charsets.UTF_8)) } catch (_: JSONException) { null }
                val jeton = json?.opt("token") as? String
                val enregistrer = chemin == "/push/enregistrer"
                when {
                    jeton == null || (enregistrer && json.opt("plateforme") !is String) -> 400
                    enregistrer -> { jetons.getValue(session) += jeton; println("portail (bouchon) : jeton $jeton"); 200 }
                    jetons.getValue(session).remove(jeton) -> 200
                    else -> 404
                }
            }
            else -> 404
        }
        appels += "${e.requestMethod} $chemin -> $code"
        println("portail (bouchon) : ${e.requestMethod} $chemin -> $code")
        val octets = page.toByteArray()
        e.sendResponseHeaders(code, if (octets.isEmpty()) -1 else octets.size.toLong())
        if (octets.isNotEmpty()) e.responseBody.write(octets)
    }
}

/** Ce que le WebView ferait en chargeant la page : la demande, et rend son cookie de session. */
fun chargerPage(adresse: String): String =
    (URL(adresse).openConnection() as HttpURLConnection).run {
        val cookie = getHeaderField("Set-Cookie")
        disconnect()
        cookie
    }
