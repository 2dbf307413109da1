/*
 * Robolectric tests that drive DCActivity through its buttons. They check the views it shows,
 * whether its window takes touches, the intents it starts, and what it writes to the ClubServer
 * and SignIn objects and to the game log file. The services are singletons, so reset() restores
 * them before each test. Each test sets ClubServer.club before its first use of activity, because
 * the activity is built lazily at that point. Sign-in is simulated by feeding a result with an
 * e-mail back to the activity.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.view.*
import android.widget.TextView
import com.quanevo.dominiclub.R.id.*
import com.quanevo.dominiclub.ServerHelper.Events.*
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import server.ClubServer
import server.ClubServer.Club
import signin.SignIn

/** Opens DominiClub as the game does. */
fun openDominiClub(): DCActivity {
	System.loadLibrary("game")
	// Seeded before the activity is built, so the screen starts with 120 coins and 7 crystals to
	// hand over.
	Helper.setM_gameInfo(Helper.GameInfo(120, 7))
	// setup() takes the activity through create, start and resume.
	return Robolectric.buildActivity(DCActivity::class.java).setup().get()
}

/** The start: prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Game {
	@Test
	fun start() {
		// Treats the parent of closeBtn as the screen and prints each visible TextView directly
		// under it. It asserts nothing.
		val screen = openDominiClub().findViewById<View>(closeBtn).parent as ViewGroup
		for (i in 0 until screen.childCount) (screen.getChildAt(i) as? TextView)?.takeIf { it.isShown }?.let { println(it.text) }
	}
}

@RunWith(RobolectricTestRunner::class)
class DCActivityTest {
	/**
	 * GAME_LOG must be set, or File gets null and throws. The tests expect lines such as "game:
	 * login" in this file.
	 */
	private val gameLog = File(System.getenv("GAME_LOG"))
	/**
	 * Built at first access, so the settings a test sets before then are the ones the screen
	 * reads.
	 */
	private val activity by lazy { openDominiClub() }

	@Before
	fun reset() {
		ClubServer.club = Club()
		ClubServer.events.clear()
		SignIn.signOut()
		UserInfoHelper.deleteUserId(null) {}
		gameLog.delete()
	}

	private fun click(id: Int) = activity.findViewById<View>(id).performClick()
	private fun shown(vararg ids: Int) = ids.map { activity.findViewById<View>(it).isShown }
	/**
	 * True while FLAG_NOT_TOUCHABLE is clear.
	 */
	private fun touchable() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0
	/**
	 * Takes the next started intent off Robolectric's queue, or gives null if there is none.
	 */
	private fun started() = Shadows.shadowOf(activity).nextStartedActivity

	/**
	 * Clicking login must start the sign-in intent. That intent is then answered with the e-mail
	 * under SignIn.EMAIL, as a result with the given code.
	 */
	private fun signIn(email: String, result: Int = Activity.RESULT_OK) {
		click(loginBtn)
		Shadows.shadowOf(activity).receiveResult(started(), result, Intent().putExtra(SignIn.EMAIL, email))
	}

	@Test
	fun opensLoggedOut() {
		ClubServer.club = Club(registrationBonus = 70)
		assertEquals("Sign up and get 70 coins", activity.findViewById<TextView>(pos1TV).text)
		// Logged out: only the login button shows, and no progress bar is left behind.
		assertEquals(listOf(true, false, false, false, false, false), shown(loginBtn, inviteFriendBtn, inviteInfo, logoutDebug, yourIdTV, progressBar))
		assertTrue(touchable())
	}

	@Test
	fun serviceDownShowsStatusInsteadOfLogin() {
		ClubServer.club = Club(down = true)
		assertEquals(listOf(true, false), shown(statusMessage, loginBtn))
	}

	@Test
	fun closeTellsTheGameAndFinishes() {
		click(closeBtn)
		assertEquals(listOf("game: closed"), gameLog.readLines())
		assertTrue(activity.isFinishing)
	}

	@Test
	fun newEmailRegistersThenLogsIn() {
		ClubServer.club = Club(inviteBonus = 30)
		signIn("new@mail.test")
		val id = UserInfoHelper.getCrtUserId()
		// Exactly one event: registration, carrying the new user's id.
		assertEquals(listOf(REGISTRATION_USER.getFieldName() to mapOf(USER_ID.getFieldName() to id)), ClubServer.events)
		// The seeded 120 coins and 7 crystals reached the new account.
		assertArrayEquals(intArrayOf(120, 7), ClubServer.accounts[id])
		assertEquals(listOf("Get 30 coins per friend", "Your ID: new@mail.test"),
			listOf(pos1TV, yourIdTV).map { activity.findViewById<TextView>(it).text.toString() })
		assertEquals(listOf(false, true, true, true), shown(loginBtn, inviteFriendBtn, inviteInfo, logoutDebug))
		assertTrue(touchable())
		// Registration is logged before login.
		assertEquals(listOf("game: registration", "game: login"), gameLog.readLines())
	}

	@Test
	fun cancelledOrReturningSignInDoesNotRegister() {
		// The cancelled result writes nothing. The first OK result makes a new account
		// (registration, then login). The same e-mail after logout finds the account, so only
		// login follows.
		signIn("back@mail.test", Activity.RESULT_CANCELED)
		signIn("back@mail.test")
		click(logoutDebug)
		signIn("back@mail.test")
		assertEquals(listOf("game: registration", "game: login", "game: login"), gameLog.readLines())
	}

	@Test
	fun loginWhileServiceDownOpensNoSignIn() {
		assertTrue(shown(loginBtn).single())
		// The screen was already built by the line above. Clicking login must therefore see the
		// new setting itself, start nothing, and switch to the status message.
		ClubServer.club = Club(down = true)
		click(loginBtn)
		assertNull(started())
		assertEquals(listOf(true, false), shown(statusMessage, loginBtn))
	}

	@Test
	fun logoutReturnsToLoggedOutAndSendsNoBalanceToTheNextAccount() {
		signIn("first@mail.test")
		click(logoutDebug)
		assertEquals(listOf(true, false, false), shown(loginBtn, inviteFriendBtn, logoutDebug))
		signIn("second@mail.test")
		// The second account is new and gets the balance zeroed by logout, so it holds [0, 0].
		assertArrayEquals(intArrayOf(0, 0), ClubServer.accounts[UserInfoHelper.getCrtUserId()])
	}

	@Test
	fun contactSupportWritesToSupport() {
		click(contactSupportTV)
		// Intent.toUri(0) form of a SENDTO intent to the support address.
		assertEquals("mailto:support@dominiclub.example#Intent;action=android.intent.action.SENDTO;end", started().toUri(0))
	}

	@Test
	fun privacyPolicyOpensInTheBrowser() {
		click(privacyPoliciyTV)
		assertEquals("https://dominiclub.example/privacy", started().toUri(0))
	}

	@Test
	fun inviteSharesALinkWithTheUserId() {
		signIn("host@mail.test")
		click(inviteFriendBtn)
		val id = UserInfoHelper.getCrtUserId()
		val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertEquals("https://dominiclub.example/invite?from=$id", share.getStringExtra(Intent.EXTRA_TEXT))
		// The last event sent is invite_friends, carrying the user's id under unuqie_id.
		assertEquals(INVITE_FRIENDS.getFieldName() to mapOf(UNUQIE_ID.getFieldName() to id), ClubServer.events.last())
	}
}
