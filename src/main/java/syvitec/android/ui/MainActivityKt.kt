package syvitec.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by MainActivity, each registered under a fixed key.
@Suppress("ktlint:standard:backing-property-naming", "UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    /**
     * Each key must stay fixed and unique among these instances, and every cast holds only while
     * the matching INSTANCE takes those parameters.
     */
    internal var lambda_1 = composableLambdaInstance(
        390723926,
        false,
        `ComposableSingletons$MainActivityKt$1`.INSTANCE
    ) as (Composer, Int) -> Unit
    internal var lambda_2 = composableLambdaInstance(
        1284349466,
        false,
        `ComposableSingletons$MainActivityKt$2`.INSTANCE
    ) as (Composer, Int) -> Unit
    internal var lambda_3 = composableLambdaInstance(
        -1408241417,
        false,
        `ComposableSingletons$MainActivityKt$3`.INSTANCE
    ) as (Composer, Int) -> Unit
    /**
     * Unlike the others, this one takes PaddingValues ahead of the Composer and Int.
     */
    internal var lambda_4 =
        composableLambdaInstance(
            -1592468848,
            false,
            `ComposableSingletons$MainActivityKt$4`.INSTANCE
        ) as (PaddingValues, Composer, Int) -> Unit
}
