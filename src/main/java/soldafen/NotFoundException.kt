/*
 * Thrown by getAssignmentPosts when an id has an unknown type letter.
 */
package soldafen

class NotFoundException : Exception()
