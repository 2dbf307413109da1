package server

/**
 * Stand-in for the DominiClub server, which is not rebuilt here: it keeps the club settings, each
 * account's coins and crystals, and the events that it receives, in memory.
 */
object ClubServer {
	data class Club(val registrationBonus: Int = 50, val inviteBonus: Int = 25, val down: Boolean = false)

	var club = Club()
	/** Coins and crystals by user id. */
	val accounts = HashMap<String?, IntArray>()
	val events = ArrayList<Pair<String, Map<String, String?>>>()

	fun addBalance(userId: String?, coins: Int, crystals: Int) {
		val balance = accounts.getOrPut(userId) { IntArray(2) }
		balance[0] += coins
		balance[1] += crystals
	}
}
