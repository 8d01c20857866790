// The client library's public calls (package soldafen), each printed with what it returns.
// Run by examples/run-library-example against the stand-in servers of stubs/.
// Arguments: [USERNAME PASSWORD [CODE_LIST_ID [MOODLE_URL]]], by default those of the sample data.
package examples

import java.net.URI
import java.time.LocalDateTime
import org.jsoup.Connection
import org.jsoup.Jsoup
import soldafen.AssignmentServiceClient
import soldafen.AuthenticatedClient
import soldafen.MoodleClient
import soldafen.NotAuthenticatedException
import soldafen.PostalOwlClient
import soldafen.RecodexClient
import soldafen.sis.*
import syvitec.android.loginRetry

/** Prints a call and its result, a list or map one element a line (the first 12, then how many more). */
fun show(call: String, result: Any?) {
    println("$call ->")
    val lines = when (result) {
        is Collection<*> -> result.map { "$it" }
        is Map<*, *> -> result.map { (k, v) -> "$k = $v" }
        else -> listOf("$result")
    }
    lines.take(12).forEach { println("    $it") }
    if (lines.size > 12) println("    ... and ${lines.size - 12} more")
}

fun main(args: Array<String>) {
    val (username, password) = args.getOrElse(0) { "novak" } to args.getOrElse(1) { "heslo123" }
    val codeListId = args.getOrElse(2) { "6" }.toInt()
    val moodleUrl = args.getOrElse(3) { "https://localhost/" }

    // SIS: a CAS login for the student's own data, an anonymous one for public data.
    val sis = SisClient(SisClient.Authentication.Cas(username, password))
    sis.login()
    show("SisClient(Cas).login(): session id", sis.idParam)
    val anonymous = SisClient(SisClient.Authentication.Anonymous)
    anonymous.login()
    show("SisClient(Anonymous).login(): cookies", anonymous.cookies.keys)
    show("getSelfUserInfo", getSelfUserInfo(sis))
    show("getSelfStudyEnrollments", getSelfStudyEnrollments(sis))
    show("getYearSchedule(null)", getYearSchedule(sis, null))
    val starts = getSemesterStartDates(sis)
    show("getSemesterStartDates", starts)
    // The semester in progress: the latest start before now (else the last one).
    val now = starts.sortedBy { it.date }.let { s -> s.findLast { it.date < LocalDateTime.now() } ?: s.last() }
    val (year, semester) = now.academicYear to now.semester
    val own = getSelfSchedule(sis, year, semester)
    show("getSelfSchedule($year, $semester)", own)
    show("getSelfDailySchedule", getSelfDailySchedule(sis, year, semester))
    show("getSelfScheduleClassTypes", getSelfScheduleClassTypes(sis, year, semester))

    // One of the student's classes, its subject, and that subject's faculty.
    val scheduled = own.first()
    val subject = getSubject(anonymous, scheduled.subjectId)
    show("getSubject(${scheduled.subjectId})", subject)
    val faculty = subject.faculty.id
    show("getSubjectSchedule", getSubjectSchedule(anonymous, year, semester, faculty, subject.id))
    show("getSubjectDailySchedule", getSubjectDailySchedule(anonymous, year, semester, faculty, subject.id))
    show("getSubjectScheduleClassTypes", getSubjectScheduleClassTypes(anonymous, year, semester, faculty, subject.id))
    show("getScheduledClassDetails(${scheduled.id})", getScheduledClassDetails(sis, year, semester, faculty, scheduled.id))
    // The whole faculty's subjects, over as many result pages as the search takes.
    val found = searchSubjects(anonymous, faculty, null, null)
    show("searchSubjects(faculty $faculty): ${found.size} subjects", found)
    show("getLocalFaculties", getLocalFaculties(anonymous))
    show("getCodeListsKey", getCodeListsKey(anonymous))
    show("getCodeList($codeListId)", getCodeList(anonymous, codeListId))

    // Assignment services: each client's calls, then its session dropped by the stand-in.
    val clients = listOf<Pair<String, AssignmentServiceClient>>(
        "kam.mff.cuni.cz" to PostalOwlClient(username, password),
        "recodex.mff.cuni.cz" to RecodexClient(RecodexClient.Authentication.Cas(username, password)),
        URI(moodleUrl).host to MoodleClient(moodleUrl, username, password))
    for ((host, client) in clients) {
        val name = client::class.simpleName
        (client as AuthenticatedClient).login()
        show("$name.login()", "ok")
        val courses = client.getCourses()
        show("$name.getCourses", courses)
        val groups = client.getAssignments(courses.first().id)
        show("$name.getAssignments(${courses.first().id})", groups)
        val assignment = groups.first { it.assignments.isNotEmpty() }.assignments.first()
        show("$name.getAssignmentPosts(${assignment.id})", client.getAssignmentPosts(assignment.id))

        Jsoup.connect("https://$host/stubs/expire").method(Connection.Method.POST).execute()
        val raised = try { client.getCourses(); "nothing" } catch (e: NotAuthenticatedException) { e::class.simpleName }
        show("$name.getCourses after https://$host/stubs/expire raises", raised)
        show("loginRetry($name) { getCourses() }", loginRetry(client) { client.getCourses() })
    }
}
