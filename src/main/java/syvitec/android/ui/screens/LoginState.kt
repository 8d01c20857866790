package syvitec.android.ui.screens

/**
 * Sign-in status of the in-app SIS account; Checking means not known yet.
 */
enum class LoginState {
    /**
     * In-app SIS credentials have not been set up yet.
     */
    NotSetUp,

    /**
     * The sign-in state is unknown because we've not checked it yet.
     */
    Checking,

    /**
     * SIS credentials exist, but are invalid.
     */
    InvalidCreds,

    /**
     * We currently are logged into the SIS.
     */
    LoggedIn
}
