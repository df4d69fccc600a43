/*
 * Draws a full-screen dark splash with a red-tinted logo, a title, a subtitle and a progress bar
 * with a percentage label under it. The composable holds no state of its own: the caller owns
 * progress and recomposes it with new values. Progress is clamped to 0..1 separately for the bar
 * width and for the label, so values outside that range show as an empty or a full bar.
 */
package com.dalvatec.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dalvatec.app.R

@Composable
fun SplashScreen(progress: Float) {

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The tint uses Compose's default SrcIn blend, so the logo's opaque pixels are painted
            // BrandRed whatever colours the drawable has.
            Image(
                painter = painterResource(R.drawable.ic_dalvatec_logo),
                contentDescription = "Syreno",
                modifier = Modifier.size(200.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(BrandRed),
            )

            Spacer(Modifier.height(32.dp))

            Text(
                text = "Syreno",
                color = Color.White,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Кино и сериалы",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal,
            )

            Spacer(Modifier.height(56.dp))

            // Прогресс-бар
            Box(
                modifier = Modifier
                    .width(360.dp)
                    .height(6.dp)
                    .background(
                        Color.White.copy(alpha = 0.12f),
                        RoundedCornerShape(3.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill takes a fraction of the 360dp track, so progress 0.25 gives 90dp and
                // progress 1.4 is clamped to 1 and fills all 360dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .height(6.dp)
                        .background(BrandRed, RoundedCornerShape(3.dp))
                )
            }

            Spacer(Modifier.height(16.dp))

            // toInt truncates, so 0.999 becomes 99.9 and shows as 99%; 100% appears only at
            // progress 1 or above, and a negative value shows 0%.
            Text(
                text = "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Both colours are ARGB hex with an FF alpha byte, so they are fully opaque.
 */
private val BrandRed   = Color(0xFFE50914)
private val Background = Color(0xFF0F0F0F)
