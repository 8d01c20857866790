package soldafen

/**
 * Represents a client that has to or is able to perform authentication.
 */
interface AuthenticatedClient {
    /**
     * Performs authentication for an object.
     */
    fun login()
}
