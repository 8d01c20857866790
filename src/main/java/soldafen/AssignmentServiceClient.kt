package soldafen

/**
 * A class used to interact with a service (site) that is able to provide functionality around assignments.
 */
interface AssignmentServiceClient {
    /**
     * Retrieves all courses.
     * @return A list containing the courses.
     */
    fun getCourses(): List<Course>

    /**
     * Retrieves all assignment groups for a given course.
     * @param [courseId] The unique identifier (id) of a course.
     * @return List of assignment groups for the course.
     */
    fun getAssignments(courseId: String): List<AssignmentGroup>

    /**
     * Retrieves all posts for an assignment.
     * @param assignmentId The id of an assignment.
     */
    fun getAssignmentPosts(assignmentId: String): List<Post>
}
