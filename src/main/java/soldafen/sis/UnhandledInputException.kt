package soldafen.sis

/**
 * This may be thrown when parsing a value failed for any reason
 * @property fieldName name of a field containing the incorrect input
 * @property value the incorrect value
 */
data class UnhandledInputException(val fieldName: String, val value: String) : Exception()
