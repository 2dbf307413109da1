/*
 * Shows a fullscreen, landscape club screen that switches between a signed-out pitch with a login
 * button and a signed-in view with invite and logout controls. Most refreshes follow one pattern:
 * startLoading(true) blocks input and shows the spinner, a Helper or UserInfoHelper callback
 * finishes its work, then setupGui redraws and startLoading(false) releases input. Login refreshes
 * club info, then either redraws because the service is down or builds the provider list and
 * launches the SignIn intent. The result returns through onActivityResult into onRegistration and
 * onLogin, and external functions notify native code of close, login and registration.
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import signin.SignIn

class DCActivity : AppCompatActivity()  {

	/**
	 * Links the sign-in launch in onAuthProvidersListCreated to the check in onActivityResult, and
	 * results with any other request code are ignored.
	 */
	private val RC_SIGN_IN = 12345
	/**
	 * Stays empty until createAuthProvidersList fills it just before the sign-in intent is built.
	 */
	private var authProviders = listOf<String>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

		setContentView(R.layout.dominiclub_activity_main)

		// Input stays blocked until the first club info refresh in continueLoading calls back.
		startLoading(true)
		continueLoading()
	}

	private fun checkServiceAvailable() {
		val loginButton = findViewById<ImageButton>(R.id.loginBtn)
		val statusMessage = findViewById<TextView>(R.id.statusMessage)

		// When the service is down, the status message takes the login button's place, and
		// setupGui may hide the button again for a signed-in user.
		if (Helper.isServiceDown(this)) {
			loginButton.visibility = View.GONE
			statusMessage.visibility = View.VISIBLE
		} else {
			loginButton.visibility = View.VISIBLE
			statusMessage.visibility = View.GONE
		}
	}

	/**
	 * Implemented natively and called just before the activity finishes.
	 */
	external fun onDominiClubClosedCallback()

	/**
	 * Reapplies every label, icon, visibility and listener from the current login state, so it
	 * runs again on resume, after each refresh, and after login and logout.
	 */
	internal fun setupGui() {
		checkServiceAvailable()

		val isLoggedIn = UserInfoHelper.isLoggedIn()

		val closeButton = findViewById<Button>(R.id.closeBtn)
		closeButton.setOnClickListener {
			onDominiClubClosedCallback()
			finish()
		}

		val contactSupportButton = findViewById<ImageView>(R.id.contactSupportTV)
		contactSupportButton.setOnClickListener {
			Helper.openEmailClient(this, getString(R.string.token_support_email))
		}

		val logoutButton = findViewById<TextView>(R.id.logoutDebug)
		logoutButton.setOnClickListener {
			logout()
		}

		val dominiClubTV = findViewById<TextView>(R.id.dominiClubTV)
		val pos1TV = findViewById<TextView>(R.id.pos1TV)
		val pos2TV = findViewById<TextView>(R.id.pos2TV)

		val pos2ImageView = findViewById<ImageView>(R.id.pos2IV)
		val pos3ImageView = findViewById<ImageView>(R.id.pos3IV)

		val pos3TV = findViewById<TextView>(R.id.pos3TV)
		val connectNowTV = findViewById<TextView>(R.id.connectNowTV)

		val loginButton = findViewById<ImageButton>(R.id.loginBtn)

		val inviteFriendButton = findViewById<ImageButton>(R.id.inviteFriendBtn)
		inviteFriendButton.setOnClickListener {
			DynamicLinkHelper.showShareDialog(this)

			val params = mapOf(
				ServerHelper.Events.UNUQIE_ID.getFieldName() to UserInfoHelper.getCrtUserId()
			)

			Helper.sendEventAnalyticSystem(ServerHelper.Events.INVITE_FRIENDS.getFieldName(), params)
		}

		val privacyPolicyTV = findViewById<TextView>(R.id.privacyPoliciyTV)
		privacyPolicyTV.setText(R.string.token_privacy_policy)
		privacyPolicyTV.setOnClickListener {
			val url = getString(R.string.token_privacy_url)
			Helper.openUrl(this, url)
		}

		val inviteInfoTV = findViewById<TextView>(R.id.inviteInfo)
		inviteInfoTV.setText(R.string.token_invite_info)

		val yourIdTV = findViewById<TextView>(R.id.yourIdTV)
		yourIdTV.setText(getString(R.string.token_your_id) + " " + Helper.getUserEmail())

		// For a signed-out user, the %coins% placeholder is filled with the registration bonus, so
		// a bonus of 50 turns "%coins% coins" into "50 coins".
		if (!isLoggedIn) {
			dominiClubTV.setText(R.string.token_dominiclub_connections)

			val coinsForRegistrationBonus = Helper.getRegistrationBonusInfo()
			var tmpStr = resources.getString(R.string.token_get_coins_for_registration)
			tmpStr = tmpStr.replace("%coins%", coinsForRegistrationBonus.toString(), false)
			pos1TV.setText(tmpStr)

			pos2TV.setText(R.string.token_use_coins_and_crystals)
			pos2ImageView.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_icon_coins_and_crystals))

			pos3ImageView.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_icon_on_any_device))
			pos3TV.setText(R.string.token_available_on_any_device)

			connectNowTV.setText(R.string.token_connect_and_enjoy)

			inviteFriendButton.visibility = View.GONE

			loginButton.setOnClickListener {
				login()
			}

			inviteInfoTV.visibility = View.GONE
			logoutButton.visibility = View.GONE

			yourIdTV.visibility = View.GONE

		} else {
			dominiClubTV.setText(R.string.token_dominiclub)
			val coinsForInviteFriend = Helper.getInviteBonusInfo()
			var tmpStr = resources.getString(R.string.token_get_friend_for_game)
			tmpStr = tmpStr.replace("%coins%", coinsForInviteFriend.toString(), false)
			pos1TV.setText(tmpStr)

			tmpStr = resources.getString(R.string.token_friend_get_coins)

			// The friend's reward is a fixed 15 coins, substituted into %coins% the same way.
			val extraCoins = 15

			tmpStr = tmpStr.replace("%coins%", extraCoins.toString(), false)
			pos2TV.setText(tmpStr)

			pos2ImageView.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_coins_invite))

			pos3ImageView.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_icon_coins_and_crystals))
			pos3TV.setText(R.string.token_more_friend_more_coins)
			connectNowTV.setText(R.string.token_more_friend_more_fun)

			loginButton.visibility = View.GONE
			inviteFriendButton.visibility = View.VISIBLE

			inviteInfoTV.visibility = View.VISIBLE
			logoutButton.visibility = View.VISIBLE

			yourIdTV.visibility = View.VISIBLE
		}

		val libVersionTV = findViewById<TextView>(R.id.libVersionTV)
		val libVersionStr = getString(R.string.token_library_version) + " {null}, " + getString(R.string.token_build) + " {1}"
		libVersionTV.setText(libVersionStr)
	}

	/**
	 * Offers only email sign-in and then launches the flow at once.
	 */
	fun createAuthProvidersList() {
		authProviders = listOf(SignIn.EMAIL)
		onAuthProvidersListCreated()
	}

	/**
	 * startLoading(false) runs only after setupGui inside the refresh callback, so the spinner
	 * covers the whole redraw.
	 */
	fun continueLoading() {
		Helper.updateDominiClubInfo(this) {
			setupGui()
			startLoading(false)
		}
	}

	/**
	 * Looks up progressBar, so it needs setContentView to have run first. Passing true disables
	 * input and shows the bar, and false reverses both.
	 */
	fun startLoading(needToStart : Boolean) {
		val progressBar = findViewById<ProgressBar>(R.id.progressBar)

		if (needToStart) {
			Helper.enableUserInput(this, false)
			progressBar.visibility = View.VISIBLE
		} else {
			Helper.enableUserInput(this, true)
			progressBar.visibility = View.GONE
		}
	}

	/**
	 * Club info is refreshed first so isServiceDown reflects the current state. If the service is
	 * down, the screen is redrawn instead of starting sign-in.
	 */
	fun login() {
		startLoading(true)
		Helper.updateDominiClubInfo(this) {

			startLoading(false)

			if(Helper.isServiceDown(this)) {
				setupGui()
			} else {
				createAuthProvidersList()
			}
		}
	}

	fun onAuthProvidersListCreated() {
		startActivityForResult(SignIn.signInIntent(authProviders), RC_SIGN_IN)
	}

	/**
	 * Signs out through SignIn, then onLogout clears the stored id and redraws.
	 */
	fun logout() {
		SignIn.signOut()
		onLogout()
	}

	external fun onLoginCallback()
	/**
	 * Saves the user id, sends the local balance with the game info, refreshes club info and
	 * redraws, and only then notifies native code.
	 */
	fun onLogin() {
		startLoading(true)

		UserInfoHelper.saveUserId(UserInfoHelper.getCrtUserId())

		Helper.sendLocalBallance(this, Helper.getM_gameInfo()) {
			Helper.updateDominiClubInfo(this) {
				setupGui()
				startLoading(false)
				onLoginCallback()
			}
		}
	}

	external fun onRegistrationCallback()
	/**
	 * Sends the registration analytics event, keyed by the current user id, before notifying
	 * native code.
	 */
	fun onRegistration() {
		val params = mapOf(
			ServerHelper.Events.USER_ID.getFieldName() to UserInfoHelper.getCrtUserId()
		)

		Helper.sendEventAnalyticSystem(ServerHelper.Events.REGISTRATION_USER.getFieldName(), params)

		onRegistrationCallback()
	}

	fun onLogout() {
		startLoading(true)
		// Helper.onLogout, the redraw and the spinner release all run inside the deleteUserId
		// callback.
		UserInfoHelper.deleteUserId(this) {
			Helper.onLogout()
			setupGui()
			startLoading(false)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only a successful RC_SIGN_IN result is handled here. Registration is reported when
		// SignIn.signIn returns true, and onLogin runs in either case.
		if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
			if (SignIn.signIn(data!!)) {
				onRegistration()
			}
			onLogin()
		}
	}

	/**
	 * Redraws on every resume, including the first one right after onCreate, which can come before
	 * continueLoading's refresh has called back.
	 */
	override fun onResume() {
		super.onResume()
		setupGui()
	}
}
