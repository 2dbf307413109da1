/*
 * Holds what the DominiClub screens share with the game and the stub services: the balance the
 * game hands over, a cached copy of the club settings, the signed-in user's id, the analytics
 * events, and the intents for mail, web and sharing. The balance is set by the game before the
 * screen opens and cleared by onLogout. isServiceDown and the bonus getters read only the cached
 * settings, so updateDominiClubInfo must run before they mean anything.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import server.ClubServer
import signin.SignIn

object Helper {
	/** The local balance that the game hands over. */
	class GameInfo(val coins: Int, val crystals: Int)

	/**
	 * Stays at zero until setM_gameInfo is called, and goes back to zero on logout.
	 */
	private var m_gameInfo = GameInfo(0, 0)
	/**
	 * A snapshot that starts from Club() defaults. A later change to ClubServer.club is not seen
	 * until updateDominiClubInfo copies it again.
	 */
	private var clubInfo = ClubServer.Club()

	fun getM_gameInfo() = m_gameInfo

	fun setM_gameInfo(gameInfo: GameInfo) {
		m_gameInfo = gameInfo
	}

	/**
	 * Copies the settings and then runs callback at once, on the calling thread.
	 */
	fun updateDominiClubInfo(activity: Activity, callback: () -> Unit) {
		clubInfo = ClubServer.club
		callback()
	}

	fun isServiceDown(context: Context) = clubInfo.down

	fun getRegistrationBonusInfo() = clubInfo.registrationBonus

	fun getInviteBonusInfo() = clubInfo.inviteBonus

	fun enableUserInput(activity: Activity, enable: Boolean) {
		// While the flag is set the window gets no touch events; the test's touchable() checks
		// exactly this flag.
		if (enable) activity.window.clearFlags(FLAG_NOT_TOUCHABLE) else activity.window.addFlags(FLAG_NOT_TOUCHABLE)
	}

	fun getUserEmail() = SignIn.currentUser?.email

	fun sendLocalBallance(activity: Activity, gameInfo: GameInfo, callback: () -> Unit) {
		// Adds to the account rather than replacing it, so calling twice doubles the amount. For
		// example, GameInfo(120, 7) sent to a new account leaves [120, 7]. With nobody signed in,
		// the id is null.
		ClubServer.addBalance(UserInfoHelper.getCrtUserId(), gameInfo.coins, gameInfo.crystals)
		callback()
	}

	/**
	 * Appends the name and its params as a pair, in call order.
	 */
	fun sendEventAnalyticSystem(name: String, params: Map<String, String?>) = ClubServer.events.add(name to params)

	/** The balance went to the account that logged out. */
	fun onLogout() {
		// A registration after this sends (0, 0), which the test checks.
		m_gameInfo = GameInfo(0, 0)
	}

	fun openEmailClient(context: Context, address: String) = context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))

	fun openUrl(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** The signed-in user's id, and the one stored while logged in. */
object UserInfoHelper {
	private var savedUserId: String? = null

	/**
	 * Null when nobody is signed in. This is kept apart from savedUserId, which isLoggedIn reads.
	 */
	fun getCrtUserId() = SignIn.currentUser?.id

	fun saveUserId(userId: String?) {
		savedUserId = userId
	}

	fun isLoggedIn() = savedUserId != null

	/**
	 * Clears the saved id and then runs callback at once.
	 */
	fun deleteUserId(context: Context?, callback: () -> Unit) {
		savedUserId = null
		callback()
	}
}

object ServerHelper {
	/** Names that the DominiClub server knows. */
	enum class Events {
		UNUQIE_ID, USER_ID, INVITE_FRIENDS, REGISTRATION_USER;

		/**
		 * For example, USER_ID gives "user_id".
		 */
		fun getFieldName() = name.lowercase()
	}
}

object DynamicLinkHelper {
	/** Shares an invite link that carries the current user's id. */
	fun showShareDialog(activity: Activity) {
		val link = Uri.parse("https://dominiclub.example/invite").buildUpon().appendQueryParameter("from", UserInfoHelper.getCrtUserId())
		val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.toString())
		// The chooser carries share under Intent.EXTRA_INTENT, where the test reads it back.
		activity.startActivity(Intent.createChooser(share, null))
	}
}
