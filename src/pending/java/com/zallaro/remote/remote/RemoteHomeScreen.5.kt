package com.zallaro.remote.remote

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme
import kotlin.math.floor

private const val RemoteLoginParticleCount = 18

@Composable
private fun RemoteLoginBackdrop(modifier: Modifier = Modifier) {
    val primary = DimTheme.colors.primary
    val isDark = DimTheme.colors.background.luminance() < 0.5f
    val context = LocalContext.current
    // A duration scale of 0 disables the animation. The setting is read once per context and not
    // observed afterwards.
    val animationsEnabled = remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f,
        ) > 0.0f
    }
    val particleSeeds = remember { remoteLoginParticleSeeds() }
    var elapsedSeconds by remember { mutableStateOf(0.0f) }

    LaunchedEffect(animationsEnabled) {
        // The animation restarts from zero; when disabled it stays at zero and the layout is
        // static.
        elapsedSeconds = 0.0f
        if (!animationsEnabled) return@LaunchedEffect

        // Two frames are awaited so the first delta has a real baseline.
        var previousFrameTimeNanos = withFrameNanos { it }
        var frameTimeNanos = withFrameNanos { it }
        while (true) {
            val frameDeltaNanos = frameTimeNanos - previousFrameTimeNanos
            // Advance the animation at most about 30 times per second.
            if (frameDeltaNanos >= 33_333_334L) {
                elapsedSeconds += frameDeltaNanos / 1_000_000_000.0f
                // The baseline moves only when the animation advances, so time from skipped frames
                // still counts.
                previousFrameTimeNanos = frameTimeNanos
            }
            frameTimeNanos = withFrameNanos { it }
        }
    }

    Canvas(modifier = modifier) {
        val glowCenter = Offset(size.width * 0.5f, size.height * 0.35f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    primary.copy(alpha = 0.10f),
                    primary.copy(alpha = 0.03f),
                    Color.Transparent,
                ),
                center = glowCenter,
                radius = size.width * 0.46f,
            ),
            radius = size.width * 0.46f,
            center = glowCenter,
        )

        val ringStroke = Stroke(width = 0.95.dp.toPx(), cap = StrokeCap.Round)
        // The values are canvas fractions: left, top, width, height. A negative left extends the
        // ring off-canvas.
        listOf(
            floatArrayOf(-0.42f, 0.20f, 1.35f, 0.58f),
            floatArrayOf(0.05f, 0.27f, 1.30f, 0.48f),
            floatArrayOf(-0.65f, 0.34f, 1.18f, 0.52f),
        ).forEach { ring ->
            drawOval(
                color = primary.copy(alpha = 0.17f),
                topLeft = Offset(size.width * ring[0], size.height * ring[1]),
                size = Size(size.width * ring[2], size.height * ring[3]),
                style = ringStroke,
            )
        }

        val particleAlphaNear = if (isDark) 0.10f else 0.08f
        val particleAlphaFar = if (isDark) 0.30f else 0.24f
        particleSeeds.forEach { particle ->
            val frame = remoteLoginParticleFrame(
                particle = particle,
                elapsedSeconds = elapsedSeconds,
            ) ?: return@forEach
            drawCircle(
                color = primary.copy(
                    alpha = particleAlphaNear +
                        (particleAlphaFar - particleAlphaNear) * frame.depth,
                ),
                radius = frame.radiusDp.dp.toPx(),
                center = Offset(size.width * frame.x, size.height * frame.y),
            )
        }
    }
}

internal fun remoteLoginParticleSeeds(
    count: Int = RemoteLoginParticleCount,
): List<RemoteLoginParticleSeed> {
    require(count >= 0) { "Particle count must be non-negative" }

    // Fixed-seed linear congruential generator so the particle layout is stable.
    var state = 0x51A7C3E2L
    fun nextUnitFloat(): Float {
        // The mask keeps state in 32 bits, so the Long product never overflows. Dividing by 2^32
        // maps it into 0..1.
        state = (state * 1_664_525L + 1_013_904_223L) and 0xFFFF_FFFFL
        return (state / 4_294_967_296.0f)
    }

    // There are five draws per particle in this order; reordering them changes every particle's
    // layout.
    return List(count) {
        RemoteLoginParticleSeed(
            x = nextUnitFloat(),
            y = nextUnitFloat(),
            depth = nextUnitFloat(),
            speed = 0.80f + nextUnitFloat() * 1.20f,
            radiusDp = 0.035f + nextUnitFloat() * 0.035f,
        )
    }
}

internal fun remoteLoginParticleFrame(
    particle: RemoteLoginParticleSeed,
    elapsedSeconds: Float,
): RemoteLoginParticleFrame? {
    require(elapsedSeconds.isFinite() && elapsedSeconds >= 0.0f) {
        "Particle elapsed time must be finite and non-negative"
    }

    // Depth advances by speed per second and wraps into 0..1, so each particle loops every 1/speed
    // seconds (0.5 to 1.25 s). For example, depth 0.9, speed 1.0 and 0.3 s give front 1.2 and
    // depth 0.2.
    val front = particle.depth + elapsedSeconds * particle.speed
    val depth = front - floor(front)
    // Scale runs from 0.62 to 1.40, pushing particles away from the centre as depth grows. For
    // example, x 0.8 at depth 1 lands at 0.5 + 0.3 × 1.4 = 0.92.
    val scale = 0.62f + depth * 0.78f
    val x = 0.5f + (particle.x - 0.5f) * scale
    val y = 0.5f + (particle.y - 0.5f) * scale
    // Particles that leave the canvas or fall in a protected area return null, and the caller
    // skips drawing them.
    if (
        x !in 0.0f..1.0f ||
        y !in 0.0f..1.0f ||
        remoteLoginParticleIsProtected(x = x, y = y)
    ) {
        return null
    }

    return RemoteLoginParticleFrame(
        x = x,
        y = y,
        depth = depth,
        radiusDp = particle.radiusDp * (0.55f + depth * 1.10f),
    )
}

@Composable
private fun RemoteLockIcon(color: Color) {
    Canvas(Modifier.size(16.dp)) {
        val stroke = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round)
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.18f, size.height * 0.42f),
            size = Size(size.width * 0.64f, size.height * 0.48f),
            cornerRadius = CornerRadius(size.width * 0.12f),
            style = stroke,
        )
        val shackle = Path().apply {
            moveTo(size.width * 0.33f, size.height * 0.43f)
            cubicTo(
                size.width * 0.33f, size.height * 0.08f,
                size.width * 0.67f, size.height * 0.08f,
                size.width * 0.67f, size.height * 0.43f,
            )
        }
        drawPath(shackle, color = color, style = stroke)
    }
}
