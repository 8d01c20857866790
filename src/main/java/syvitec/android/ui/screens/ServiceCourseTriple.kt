/*
 * Bundles a fixed service id and the course's id with any given assignment group list into a
 * Triple, reading the course id at each call.
 */
package syvitec.android.ui.screens

import soldafen.AssignmentGroup
import soldafen.Course

private class ServiceCourseTriple(
    private val serviceId: Long,
    private val course: Course
) : (List<AssignmentGroup>) -> Triple<Long, String, List<AssignmentGroup>> {
    override fun invoke(groups: List<AssignmentGroup>): Triple<Long, String, List<AssignmentGroup>> {
        return Triple(serviceId, course.id, groups)
    }
}
