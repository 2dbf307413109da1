package signin

import android.content.Intent
import java.util.UUID

/**
 * Stand-in for the sign-in service, which is not rebuilt here: accounts and the current user live
 * in memory. Nor is its sign-in screen, whose result holds the user's e-mail under EMAIL.
 */
object SignIn {
	const val ACTION_SIGN_IN = "signin.SIGN_IN"
	/** The e-mail provider, and the result's extra for the e-mail. */
	const val EMAIL = "email"

	class User(val email: String?) {
		val id = UUID.randomUUID().toString()
	}

	private val accounts = HashMap<String?, User>()
	var currentUser: User? = null
		private set

	fun signInIntent(providers: List<String>) = Intent(ACTION_SIGN_IN).putStringArrayListExtra("providers", ArrayList(providers))

	/** True when the e-mail made a new account. */
	fun signIn(result: Intent): Boolean {
		val email = result.getStringExtra(EMAIL)
		val isNew = email !in accounts
		currentUser = accounts.getOrPut(email) { User(email) }
		return isNew
	}

	fun signOut() {
		currentUser = null
	}
}
