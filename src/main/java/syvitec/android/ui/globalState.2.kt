package syvitec.android.ui

import androidx.compose.runtime.Composable
import java.time.LocalDate
import soldafen.Assignment
import soldafen.sis.AcademicYear
import soldafen.sis.Semester
import syvitec.android.ui.screens.AssignmentDetailContent
import syvitec.android.ui.screens.AssignmentsContent
import syvitec.android.ui.screens.AssignmentsHeader
import syvitec.android.ui.screens.DailyScheduleContent
import syvitec.android.ui.screens.DailyScheduleHeader
import syvitec.android.ui.screens.ScheduleContent
import syvitec.android.ui.screens.ScheduleHeader
import syvitec.android.ui.screens.ScheduledClassContent
import syvitec.android.ui.screens.ScheduledClassHeader
import syvitec.android.ui.screens.SettingsMoodleAccountContent
import syvitec.android.ui.screens.SettingsPostalOwlAccountContent
import syvitec.android.ui.screens.SettingsRecodexAccountContent

/**
 * Each screen pairs a header and a body composable. Screens with arguments are plain classes, not
 * data classes, so two instances with equal arguments are still unequal.
 */
sealed class Screen(val header: @Composable () -> Unit, val content: @Composable () -> Unit) {
    object Settings : Screen({ SettingsHeader() }, { SettingsContent() })
    object SettingsUkCasAccount : Screen({ SettingsUkCasAccountHeader() }, { SettingsUkCasAccountContent() })
    object SettingsUkSisAccount : Screen({ SettingsUkSisAccountHeader() }, { SettingsUkSisAccountContent() })
    object SettingsAssignmentAccounts : Screen(
        { SettingsAssignmentAccountsHeader() },
        { SettingsAssignmentAccountsContent() })
    /**
     * The header gets no account id; only the content receives it, null included.
     */
    class SettingsPostalOwlAccount(val accountId: Long?) : Screen(
        { SettingsPostalOwlAccountHeader() },
        { SettingsPostalOwlAccountContent(accountId) }
    )

    class SettingsRecodexAccount(val accountId: Long?) : Screen(
        { SettingsRecodexAccountHeader() },
        { SettingsRecodexAccountContent(accountId) }
    )

    class SettingsMoodleAccount(val accountId: Long?) : Screen(
        { SettingsMoodleAccountHeader() },
        { SettingsMoodleAccountContent(accountId) })

    object Overview : Screen({ OverviewHeader() }, { OverviewContent() })
    object UserInfo : Screen({ UserInfoHeader() }, { UserInfoContent() })
    class Schedule(val year: AcademicYear, val semester: Semester) : Screen(
        { ScheduleHeader(year, semester) },
        { ScheduleContent(year, semester) }
    )

    class DailySchedule(val dayInWeek: LocalDate) : Screen(
        { DailyScheduleHeader(dayInWeek) },
        { DailyScheduleContent(dayInWeek) }
    )
    /**
     * The header needs only scheduledClassId. Year, semester and subject id go to the content
     * alone.
     */
    class ScheduledClass(
        val year: AcademicYear,
        val semester: Semester,
        val subjectId: String,
        val scheduledClassId: String
    ) : Screen(
        { ScheduledClassHeader(scheduledClassId) },
        { ScheduledClassContent(year, semester, subjectId, scheduledClassId) }
    )

    /**
     * Grouping and showHidden go unchanged to both header and content, so the two show the same
     * choice.
     */
    class Assignments(val grouping: Grouping, val showHidden: Boolean) : Screen(
        { AssignmentsHeader(grouping, showHidden) },
        { AssignmentsContent(grouping, showHidden) }
    ) {
        enum class Grouping {
            ByService, ByCourse, All
        }
    }

    /**
     * The header takes no arguments; the service id and assignment reach the content only.
     */
    class AssignmentDetail(val serviceId: Long, val assignment: Assignment) : Screen(
        { AssignmentDetailHeader() },
        { AssignmentDetailContent(serviceId, assignment) }
    )
}
