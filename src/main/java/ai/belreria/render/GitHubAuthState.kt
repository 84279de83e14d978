package ai.belreria.render

/** Sign-in state for the GitHub credential (device flow). */
data class GitHubAuthState(
    val username: String? = null,            // signed-in GitHub username, if any
    val phase: Phase = Phase.Idle,
    val userCode: String? = null,            // code the user enters on the verification page
    val verificationUri: String? = null,
    val message: String? = null,
    val oauthConfigured: Boolean = false,
    val clientIdEditable: Boolean = false,
) {
    /**
     * Defaults to Idle. Every other field is nullable or defaulted independently, so no phase
     * guarantees any is set.
     */
    enum class Phase { Idle, Requesting, AwaitingUser, Success, Error }
}
