package bouchons

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.util.UUID

/**
 * Bouchon du service de jetons de Google derrière FirebaseMessaging.getInstance().token (il
 * demande les services Google Play et les serveurs de Google) : une ombre Robolectric qui donne
 * un jeton fait une fois par exécution, au hasard. S'emploie avec
 * @Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"]).
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(JETON)

    companion object {
        private val JETON = "jeton-" + UUID.randomUUID()

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
    }
}
