/*
 * Holds a shared composable lambda that adds the open-the-app message as a LazyColumn item when no
 * snapshot exists.
 */
package com.bralevio.app

import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope

internal object ComposableSingletonsPietroAgendaWidget {
  val noSnapshotItem: @Composable LazyItemScope.() -> Unit =
      @Composable {
            EmptyWidgetText(
                text =
                    "Abrí BraleVio para preparar tu agenda.",
            )
          }
}
