package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.bleedHorizontal
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.shimmerBrush
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp

// Превращаем "1080p BluRay x264" в "HD" для бейджа качества
private fun humanQuality(raw: String): String = when {
    "2160" in raw.uppercase() || "4K" in raw.uppercase() -> "4K"
    "1440" in raw.uppercase() -> "2K"
    "1080" in raw.uppercase() || "FHD" in raw.uppercase() -> "HD"
    "720" in raw.uppercase() || "HD" in raw.uppercase() -> "HD"
    "480" in raw.uppercase() || "SD" in raw.uppercase() -> "SD"
    else -> raw
}

/**
 * Loading placeholder for the related row; it keeps the real heading and only shimmers the cards.
 */
@Composable
private fun RelatedRowSkeleton() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Похожие",
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // На телефоне уже 700dp ширина карточки берётся из relatedCardWidth(), иначе 160dp
        val isPhone = isPhone() && screenWidthDp() < 700.dp
        // isPhone() here still calls the util function, because the local val is not in scope
        // inside its own initializer.
        val cardWidth: Dp = if (isPhone) relatedCardWidth() else 160.dp
        // On phones the row is widened by the gutter and then start-padded by the same gutter, so
        // the first card stays in line with the heading.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
            modifier = if (isPhone) Modifier.bleedHorizontal(screenGutter()).padding(start = screenGutter()) else Modifier,
        ) {
            // Always six placeholders, whatever the number of related items.
            repeat(6) {
                Column {
                    // Poster box at a 2:3 ratio, for example 160dp wide gives 240dp tall.
                    Box(
                        modifier = Modifier
                            .width(cardWidth)
                            .height(cardWidth * 1.5f)
                            .background(shimmerBrush(), RoundedCornerShape(10.dp)),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Title and subtitle bars use fixed widths that do not follow cardWidth.
                    Box(
                        modifier = Modifier
                            .width(110.dp)
                            .height(16.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .width(140.dp)
                            .height(14.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
    }
}
