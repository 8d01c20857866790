/*
 * Declares the app's database, exposing query groups for accounts and assignment visibility and
 * course mappings, with companion helpers for the schema and for creating an instance.
 */
package syvitec.android

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import syvitec.AccountQueries
import syvitec.AssignmentCourseMappingsQueries
import syvitec.AssignmentGroupVisibilityQueries
import syvitec.AssignmentVisibilityQueries
import syvitec.android.vshledandroid.schema
import syvitec.android.vshledandroid.newInstance

interface Database : Transacter {
    companion object {
        val schema get() = Database::class.schema
        /**
         * Calling Database(driver) builds the implementation through the newInstance extension on
         * the class.
         */
        operator fun invoke(driver: SqlDriver) = Database::class.newInstance(driver)
    }

    val accountQueries: AccountQueries
    val assignmentCourseMappingsQueries: AssignmentCourseMappingsQueries
    val assignmentGroupVisibilityQueries: AssignmentGroupVisibilityQueries
    val assignmentVisibilityQueries: AssignmentVisibilityQueries
}
