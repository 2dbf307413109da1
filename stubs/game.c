/* Stand-in for the game's native side: each callback prints a line to stderr, and appends it to
 * the file that GAME_LOG names, if set. */
#include <stdio.h>
#include <stdlib.h>

static void say(const char *line) {
	FILE *log = fopen(getenv("GAME_LOG") ? getenv("GAME_LOG") : "/dev/null", "a");
	fprintf(stderr, "game: %s\n", line);
	fprintf(log, "game: %s\n", line);
	fclose(log);
}

void Java_com_quanevo_dominiclub_DCActivity_onDominiClubClosedCallback() { say("closed"); }
void Java_com_quanevo_dominiclub_DCActivity_onLoginCallback() { say("login"); }
void Java_com_quanevo_dominiclub_DCActivity_onRegistrationCallback() { say("registration"); }
