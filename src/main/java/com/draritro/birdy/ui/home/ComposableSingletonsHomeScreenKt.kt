package com.draritro.birdy.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Static singletons for lambdas and composable functions. */
object `ComposableSingletons$HomeScreenKt` {
  /**
   * Created once and shared by every use; the unchecked cast fixes the receiver type to
   * LazyItemScope.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1064837962,
      false,
      ComposableSingletonsHomeScreenKt1
    ) as Function3<LazyItemScope, Composer, Int, Unit>
}
