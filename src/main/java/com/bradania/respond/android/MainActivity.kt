/*
 * Hosts the Compose UI in a single activity. onCreate builds the platform from debug launch
 * options and wires its document-picker hook to an OpenDocument launcher. It shows a plain
 * background until Models.model returns the model, then shows RespondApp. onResume asks a loaded
 * model to check for updates, and onDestroy unhooks the picker.
 */
package com.bradania.respond.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.RespondApp
import com.bradania.respond.ui.RespondColors
import com.bradania.respond.ui.RespondModel

class MainActivity : ComponentActivity() {
  /**
   * Compose state: assigning the loaded model recomposes setContent from the placeholder to the
   * app.
   */
  private var model: RespondModel? by mutableStateOf(null)

  /**
   * Registered at construction, because the Activity Result API needs registration before the
   * activity starts; the picked uri, or null on cancel, goes to the current platform.
   */
  private val document = registerForActivityResult(
    ActivityResultContracts.OpenDocument(),
  ) { uri -> Models.platform?.picked(uri) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val platform = Models.platform(applicationContext, debugLaunch(intent))
    platform.pickDocument = { document.launch(DOCUMENT_TYPES) }

    setContent {
      val darkTheme = isSystemInDarkTheme()
      // Transparent bars, icons following the theme (dark on light, light on
      // dark): with `isSystemInDarkTheme` as the LaunchedEffect's key, the style
      // updates itself when the theme changes while the app runs.
      LaunchedEffect(darkTheme) {
        enableEdgeToEdge(
          statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) {
            darkTheme
          },
          navigationBarStyle = SystemBarStyle.auto(LIGHT_SCRIM, DARK_SCRIM) { darkTheme },
        )
      }
      // The model loads after the first frame
      LaunchedEffect(Unit) { model = Models.model(platform) }

      // A local copy lets the null check smart-cast the delegated property.
      val loaded = model
      if (loaded == null) {
        Box(Modifier.fillMaxSize().background(RespondColors(darkTheme).ground))
      } else {
        RespondApp(
          loaded,
          darkTheme,
          { enabled, onBack -> BackHandler(enabled, onBack) },
        )
      }
    }
  }

  override fun onResume() {
    super.onResume()
    model?.checkUpdates()
  }

  override fun onDestroy() {
    // Clears the hook that captures this activity's launcher, so the platform no longer holds it
    // after destroy.
    Models.platform?.pickDocument = null
    super.onDestroy()
  }

  private fun debugLaunch(intent: Intent?): LaunchOptions {
    // Release builds, or a missing intent, ignore every extra; e.g. a debuggable build launched
    // with reset=true and scene="" gets LaunchOptions(true, null), since blank strings become
    // null.
    if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
      return LaunchOptions.NONE
    }
    val options = LaunchOptions(
      intent.getBooleanExtra("reset", false),
      intent.getStringExtra("scene")?.takeIf(String::isNotBlank),
    )
    // Besides the returned options, the language and apiBase extras are stored on Models as a side
    // effect.
    Models.debugLanguage = intent.getStringExtra("language")?.takeIf(String::isNotBlank)
    Models.debugApiBase = intent.getStringExtra("apiBase")?.takeIf(String::isNotBlank)
    return options
  }

  private companion object {
    // Scrims of the (three-button) navigation bar: translucent white and very
    // dark grey.
    val LIGHT_SCRIM = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
    val DARK_SCRIM = Color.argb(0x80, 0x1B, 0x1B, 0x1B)

    /**
     * The picker accepts Word .docx files and any generic binary stream.
     */
    val DOCUMENT_TYPES = arrayOf(
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/octet-stream",
    )
  }
}
