/*
 * Keeps fixed pieces of composable UI as lambda fields of a singleton object, so each is built
 * once when the object is initialized and the same instance is reused wherever it is passed. The
 * receiver types set where each piece fits: a RowScope block goes into row-shaped content, and
 * LazyItemScope blocks are items of a lazy list. The blocks share no state and take no parameters.
 */
package com.obrebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrebex.app.R

@Suppress(
    "RedundantVisibilityModifier",
)
public object ComposableSingletonsAppUiKt {
  /**
   * Uses RowScope as its receiver, so it can only be passed as row content.
   */
  internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
          "Más tarde",
          color = Muted,
        )
  }

  internal val backIcon: @Composable () -> Unit = {
        Icon(
          painter = painterResource(R.drawable.ic_back),
          contentDescription = "Volver",
          tint = Color.White,
        )
  }

  /**
   * Gives the list a final item whose height equals the navigation bar inset, so the last real
   * item can scroll clear of the system bar.
   */
  internal val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.navigationBarsPadding())
  }

  /**
   * The embedded newline splits the message into two lines, and the 21sp line height gives them
   * more room than the 15sp text alone.
   */
  internal val emptyCardMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
          "Todavía no hay nada anunciado.\nLa app vuelve a mirar cada vez que la abres.",
          modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
          color = Muted,
          fontSize = 15.sp,
          lineHeight = 21.sp,
        )
  }

  internal val completedTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("COMPLETADO", WinGreen)
  }

  /**
   * Order matters: the first padding is outer margin, then clip, background and border share the
   * 50 percent pill shape, and the last padding insets the text inside the border. The one base
   * color appears at 0.14 alpha for the fill, 0.6 for the border and full strength for the text.
   */
  internal val orderConfirmedBadge: @Composable LazyItemScope.() -> Unit = {
        Text(
          "✓ ORDEN CONFIRMADO",
          modifier = Modifier
            .padding(
              start = 18.dp,
              top = 20.dp,
            )
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF7CD992).copy(alpha = 0.14f))
            .border(
              width = 1.dp,
              color = Color(0xFF7CD992).copy(alpha = 0.6f),
              shape = RoundedCornerShape(50),
            )
            .padding(
              horizontal = 14.dp,
              vertical = 7.dp,
            ),
          color = Color(0xFF7CD992),
          fontSize = 16.sp,
          fontWeight = FontWeight.Black,
          letterSpacing = 1.sp,
        )
  }
}
