/*
 * Holds app-wide shared state and runs the logins for SIS and the assignment services, and defines
 * the set of screens the UI can show. The nullable fields must be assigned before most functions
 * run, because those functions dereference them with !!. A SIS login starts in tryLoginSisDbCreds,
 * which reads the one UkSis account and hands it to loginSis. loginSis restores tokens saved in
 * shared preferences, checks them, and does a full login only when they fail. Each Screen pairs a
 * header composable with a content composable, and parameterised screens capture their arguments
 * in both lambdas.
 */
package syvitec.android.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jakewharton.disklrucache.DiskLruCache
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import soldafen.Assignment
import soldafen.AssignmentServiceClient
import soldafen.MoodleClient
import soldafen.NotAuthenticatedException
import soldafen.PostalOwlClient
import soldafen.RecodexClient
import soldafen.sis.AcademicYear
import soldafen.sis.Semester
import soldafen.sis.SisClient
import soldafen.sis.getSelfUserInfo
import syvitec.AccountsWithResolvedCreds
import syvitec.android.AccountService
import syvitec.android.Database
import syvitec.android.SisStore
import syvitec.android.ui.screens.AssignmentDetailContent
import syvitec.android.ui.screens.AssignmentDetailHeader
import syvitec.android.ui.screens.AssignmentsContent
import syvitec.android.ui.screens.AssignmentsHeader
import syvitec.android.ui.screens.DailyScheduleContent
import syvitec.android.ui.screens.DailyScheduleHeader
import syvitec.android.ui.screens.OverviewContent
import syvitec.android.ui.screens.OverviewHeader
import syvitec.android.ui.screens.ScheduleContent
import syvitec.android.ui.screens.ScheduleHeader
import syvitec.android.ui.screens.ScheduledClassContent
import syvitec.android.ui.screens.ScheduledClassHeader
import syvitec.android.ui.screens.SettingsAssignmentAccountsContent
import syvitec.android.ui.screens.SettingsAssignmentAccountsHeader
import syvitec.android.ui.screens.SettingsContent
import syvitec.android.ui.screens.SettingsHeader
import syvitec.android.ui.screens.SettingsMoodleAccountContent
import syvitec.android.ui.screens.SettingsMoodleAccountHeader
import syvitec.android.ui.screens.SettingsPostalOwlAccountContent
import syvitec.android.ui.screens.SettingsPostalOwlAccountHeader
import syvitec.android.ui.screens.SettingsRecodexAccountContent
import syvitec.android.ui.screens.SettingsRecodexAccountHeader
import syvitec.android.ui.screens.SettingsUkCasAccountContent
import syvitec.android.ui.screens.SettingsUkCasAccountHeader
import syvitec.android.ui.screens.SettingsUkSisAccountContent
import syvitec.android.ui.screens.SettingsUkSisAccountHeader
import syvitec.android.ui.screens.SisUserInfoContent
import syvitec.android.ui.screens.SisUserInfoHeader

object GlobalState {
  /**
   * saveSisTokens writes idParam, tidParam and the cookies under these keys in this preferences
   * file, and loadSisTokens reads them back.
   */
  const val SIS_SHARED_PREFS_NAME = "SYVITEC_SIS_UK_CAS"
  const val SIS_PREF_ID_PARAM = "ID_PARAM"
  const val SIS_PREF_TID_PARAM = "TID_PARAM"
  const val SIS_PREF_COOKIES = "COOKIES"

  /**
   * Should only be read when we are sure that this has been initialized (essentially in composables)
   */
  var activity: AppCompatActivity? = null
  var applicationContext: Context? = null
  var database: Database? = null
  var diskLruCache: DiskLruCache? = null
  /**
   * Navigation starts with Screen.Overview as its first screen.
   */
  var screenStack: ScreenStack = ScreenStack(Screen.Overview)
  /**
   * Both fields are Compose state, so composables that read them recompose when loginSis assigns
   * them.
   */
  var sisClient: SisClient? by mutableStateOf(null)
  var sisLoggedIn: Boolean by mutableStateOf(false)
  /**
   * Keyed by account row id and filled from the coroutine in tryLoginAssignmentServices, only for
   * accounts whose login succeeded. It is a plain map, so writing to it does not trigger
   * recomposition.
   */
  var assignmentServices =
    mutableMapOf<Long, AssignmentServiceClient>()

  /**
   * Only NotAuthenticatedException maps to false; other errors propagate. Both logins are
   * lowercased, so a username stored in mixed case still matches.
   */
  fun sisIsLoggedIn(username: String) = try {
    // sisClient!! throws if no client has been assigned yet. A null login throws from login!!,
    // which is not a NotAuthenticatedException, so the error propagates.
    getSelfUserInfo(sisClient!!).login!!.lowercase() == username.lowercase()
  } catch (_: NotAuthenticatedException) {
    false
  }

  /**
   * Tokens must be loaded into the new client before the check, so that the check tests the
   * restored session. If the saved cookies still belong to this user, no login call is made and
   * nothing is saved.
   */
  fun loginSis(username: String, password: String) {
    // Each call replaces the previous client and drops its session.
    sisClient = SisClient(SisClient.Authentication.Cas(username, password))

    loadSisTokens(sisClient!!)

    // When there is no session or it belongs to another user, a full login runs and its tokens are
    // persisted for the next start.
    if (!sisIsLoggedIn(username)) {
      sisClient!!.login()
      saveSisTokens(sisClient!!)
    }

    // This is reached only if nothing above threw. On failure sisClient keeps the new client, but
    // sisLoggedIn keeps its old value, and nothing here sets it back to false.
    sisLoggedIn = true
  }

  /**
   * Try to get SIS credentials from the database
   *
   * May throw exceptions
   */
  fun tryGetSisAccount(): AccountsWithResolvedCreds? {
    val accounts = database!!.accountQueries.selectByService(AccountService.UkSis.toString()).executeAsList()

    // singleOrNull returns null for zero rows and also for two or more, so duplicate SIS accounts
    // lead to no login attempt.
    return accounts.singleOrNull()
  }

  /**
   * Try to login to SIS, using credentials from the database
   *
   * If there is an issue, will show a message to the user.
   */
  fun tryLoginSisDbCreds() {
    // Without exactly one SIS account this returns without any message. Exceptions from the
    // database query are outside the try and propagate.
    val creds = tryGetSisAccount() ?: return
    try {
      // A null username or password throws inside the try, so it is reported through the toast
      // like a failed login.
      loginSis(creds.username!!, creds.password!!)
    } catch (e: Exception) {
      // The toast is posted to the UI thread because callers may run off the main thread.
      activity!!.runOnUiThread {
        Toast.makeText(applicationContext, "Failed logging into SIS: ${e.message}", Toast.LENGTH_LONG)
          .show()
      }
    }
  }

  fun sisSharedPrefs(): SharedPreferences =
    applicationContext!!.getSharedPreferences(SIS_SHARED_PREFS_NAME, Context.MODE_PRIVATE)

  fun saveSisTokens(sisClient: SisClient) {
    val sharedPrefs = sisSharedPrefs()
    with(sharedPrefs.edit()) {
      putString(SIS_PREF_ID_PARAM, sisClient.idParam)
      putString(SIS_PREF_TID_PARAM, sisClient.tidParam)
      // Preferences store string sets, not maps, so each cookie becomes one "name=value" string.
      // Because the names come from a map, they are unique.
      putStringSet(
        SIS_PREF_COOKIES,
        sisClient.cookies.map { (key, value) -> "$key=$value" }.toSet()
      )

      // apply updates the in-memory preferences at once and writes to disk in the background, with
      // no result reported back.
      apply()
    }
  }

  fun loadSisTokens(sisClient: SisClient) {
    val sharedPrefs = sisSharedPrefs()
    sisClient.idParam = sharedPrefs.getString(SIS_PREF_ID_PARAM, "")
    sisClient.tidParam = sharedPrefs.getString(SIS_PREF_TID_PARAM, "")

    // Every stored entry is expected to contain '=', as saveSisTokens writes it. A missing key
    // gives an empty map.
    sisClient.cookies = sharedPrefs.getStringSet(SIS_PREF_COOKIES, setOf())
      ?.map { cookieStr ->
        // Only the first '=' separates name from value; the value may contain more
        val parts = cookieStr.split("=", limit = 2)
        // For the entry "sid=ab=c" this yields "sid" to "ab=c".
        parts[0] to parts[1]
      }
      ?.toMap()
      ?: mapOf()
  }

  /**
   * Returns immediately while a background coroutine logs in the PostalOwl, Recodex and Moodle
   * accounts, in that order and one at a time. A failing account is reported and the loop moves on
   * to the next.
   */
  fun tryLoginAssignmentServices() {
    fun reportLoginFailure(creds: AccountsWithResolvedCreds, e: Exception) {
      activity!!.runOnUiThread {
        // Uses the account id when the account has no name.
        Toast.makeText(applicationContext, "Failed logging into ${creds.name ?: creds.id}: ${e.message}", Toast.LENGTH_LONG)
          .show()
      }
    }

    // todo: this isn't done or cancelled, but I don't think we need to cancel it, has no state

    GlobalScope.launch {
      // The username!! and password!! are evaluated outside the try, so a null value ends the
      // whole coroutine rather than being reported.
      for (creds in database!!.accountQueries.selectByService(AccountService.PostalOwl.toString()).executeAsList()) {
        val client = PostalOwlClient(creds.username!!, creds.password!!)
        try {
          client.login()
          // Stored only after a successful login, and it replaces any client already stored under
          // the same id.
          assignmentServices[creds.id] = client
        } catch (e: Exception) {
          reportLoginFailure(creds, e)
        }
      }

      for (creds in database!!.accountQueries.selectByService(AccountService.Recodex.toString()).executeAsList()) {
        val client =
          RecodexClient(RecodexClient.Authentication.Cas(creds.username!!, creds.password!!))

        try {
          client.login()
          assignmentServices[creds.id] = client
        } catch (e: Exception) {
          reportLoginFailure(creds, e)
        }
      }

      for (creds in database!!.accountQueries.selectByService(AccountService.Moodle.toString()).executeAsList()) {
        // Moodle also requires the extra field, passed as the first constructor argument.
        val client = MoodleClient(creds.extra!!, creds.username!!, creds.password!!)

        try {
          client.login()
          assignmentServices[creds.id] = client
        } catch (e: Exception) {
          reportLoginFailure(creds, e)
        }
      }
    }
  }

  /**
   * Get the current academic year and semester, from the cached SIS semester start dates
   */
  fun currentYearAndSemester(): Pair<AcademicYear, Semester> {
    val now = LocalDateTime.now()

    // Sorting by date and taking the last entry earlier than now picks the most recent semester
    // that has started. With starts ten days and five months ago, the one from ten days ago wins.
    // The !! throws when no start date lies before now.
    val latestSemesterStartDate = SisStore.semesterStartDatesCached(false).value
      .sortedBy { s -> s.date }
      .findLast { s -> s.date < now }!!

    return Pair(
      latestSemesterStartDate.academicYear,
      latestSemesterStartDate.semester
    )
  }
}

/**
 * Screens without arguments are singleton objects, and screens with data are classes whose
 * constructor values are captured by the header and content lambdas.
 */
sealed class Screen(val header: @Composable () -> Unit, val content: @Composable () -> Unit) {
    object Settings : Screen({ SettingsHeader() }, { SettingsContent() })
    object SettingsUkCasAccount : Screen({ SettingsUkCasAccountHeader() }, { SettingsUkCasAccountContent() })
    object SettingsUkSisAccount : Screen({ SettingsUkSisAccountHeader() }, { SettingsUkSisAccountContent() })
    object SettingsAssignmentAccounts : Screen(
        { SettingsAssignmentAccountsHeader() },
        { SettingsAssignmentAccountsContent() })
    /**
     * Only the content receives accountId, and the header takes no arguments.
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
    object UserInfo : Screen({ SisUserInfoHeader() }, { SisUserInfoContent() })
    class Schedule(val year: AcademicYear, val semester: Semester) : Screen(
        { ScheduleHeader(year, semester) },
        { ScheduleContent(year, semester) }
    )

    class DailySchedule(val dayInWeek: LocalDate) : Screen(
        { DailyScheduleHeader(dayInWeek) },
        { DailyScheduleContent(dayInWeek) }
    )
    /**
     * The header gets only scheduledClassId, while the content gets all four values.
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

    class Assignments(val grouping: Grouping, val showHidden: Boolean) : Screen(
        { AssignmentsHeader(grouping, showHidden) },
        { AssignmentsContent(grouping, showHidden) }
    ) {
        enum class Grouping {
            ByService, ByCourse, All
        }
    }

    /**
     * The header takes no arguments, and only the content receives the service id and the
     * assignment.
     */
    class AssignmentDetail(val serviceId: Long, val assignment: Assignment) : Screen(
        { AssignmentDetailHeader() },
        { AssignmentDetailContent(serviceId, assignment) }
    )
}
