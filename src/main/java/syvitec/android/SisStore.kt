/*
 * Keeps SIS results in named, expiring caches, each entry pairing a string key with a lifetime and
 * a getter that calls the SIS through loginRetry. Values that never vary are properties, while
 * values that depend on a subject, semester or class come from functions that build the key from
 * their arguments. The getters are lambdas, so they read GlobalState.sisClient only when they run,
 * and a client set after this object is first touched is still the one used.
 */
package syvitec.android

import java.time.Duration
import soldafen.sis.AcademicYear
import soldafen.sis.ClassType
import soldafen.sis.ScheduledClass
import soldafen.sis.ScheduledClassDay
import soldafen.sis.ScheduledClassDetail
import soldafen.sis.Semester
import soldafen.sis.SemesterStartDate
import soldafen.sis.SubjectDetail
import soldafen.sis.UserInfo
import soldafen.sis.getScheduledClassDetails
import soldafen.sis.getSelfDailySchedule
import soldafen.sis.getSelfSchedule
import soldafen.sis.getSelfScheduleClassTypes
import soldafen.sis.getSelfUserInfo
import soldafen.sis.getSemesterStartDates
import soldafen.sis.getSubject
import syvitec.android.ui.GlobalState

object SisStore {
    // Each value is fetched through the current SIS client, which must be set before a value is
    // requested.
    val semesterStartDatesCached = getCachedValuePtr<List<SemesterStartDate>>(
        key = "sis-semester-start-dates",
        duration = Duration.ofDays(7),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSemesterStartDates(GlobalState.sisClient!!) }
        }
    )

    val selfUserInfoCached = getCachedValuePtr<UserInfo>(
        key = "sis-self-user-info",
        duration = Duration.ofDays(1),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSelfUserInfo(GlobalState.sisClient!!) }
        }
    )

    /**
     * Each call builds a new cached pointer whose key carries the subject id, so every subject
     * gets its own entry, for example "sis-subject-NMAI054".
     */
    fun getSubjectCached(subjectId: String) = getCachedValuePtr<SubjectDetail>(
        key = "sis-subject-$subjectId",
        duration = Duration.ofDays(7),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSubject(GlobalState.sisClient!!, subjectId) }
        }
    )

    /**
     * The key joins year.startYear, the Semester constant name (Winter or Summer, as the enum has
     * no toString of its own) and both ids, so the same class id asked for in another semester or
     * faculty gets a separate entry.
     */
    fun getScheduledClassDetailsCached(year: AcademicYear, semester: Semester, facultyId: String, scheduledClassId: String) = getCachedValuePtr<List<ScheduledClassDetail>>(
        key = "sis-scheduled-class-details-${year.startYear}-$semester-$facultyId-$scheduledClassId",
        duration = Duration.ofDays(3),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getScheduledClassDetails(GlobalState.sisClient!!, year, semester, facultyId, scheduledClassId) }
        }
    )

    /**
     * Schedules live for three days, which is shorter than the week kept for semester starts and
     * subjects.
     */
    fun getSelfScheduleCached(year: AcademicYear, semester: Semester) = getCachedValuePtr<List<ScheduledClass>>(
        key = "sis-self-schedule-${year.startYear}-$semester",
        duration = Duration.ofDays(3),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSelfSchedule(GlobalState.sisClient!!, year, semester) }
        }
    )

    fun getSelfScheduleClassTypesCached(year: AcademicYear, semester: Semester) = getCachedValuePtr<Map<String, ClassType>>(
        key = "sis-self-schedule-class-types-${year.startYear}-$semester",
        duration = Duration.ofDays(3),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSelfScheduleClassTypes(GlobalState.sisClient!!, year, semester) }
        }
    )

    fun getSelfDailyScheduleCached(year: AcademicYear, semester: Semester) = getCachedValuePtr<List<ScheduledClassDay>>(
        key = "sis-self-daily-schedule-${year.startYear}-$semester",
        duration = Duration.ofDays(3),
        getter = {
            loginRetry(GlobalState.sisClient!!) { getSelfDailySchedule(GlobalState.sisClient!!, year, semester) }
        }
    )
}
