/*
 * Hosts the Compose navigation graph and reports startup and input timing to PerformanceTrace.
 * onCreate applies the theme, may install a benchmark fixture, starts the application's diary
 * prefetch, marks the first draw and sets the content. onResume runs an update check each time the
 * activity comes back to the foreground.
 */
package com.draritro.birdy

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewTreeObserver

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.draritro.birdy.service.benchmark.BenchmarkStartupFixture
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.ui.navigation.BirdyNavGraph
import com.draritro.birdy.ui.theme.BirdyTheme
import com.draritro.birdy.util.LocaleHelper

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        PerformanceTrace.mark("activity.onCreate.begin")
        // The theme is set before super.onCreate so it applies before the window is created.
        setTheme(R.style.Theme_Birdy)
        super.onCreate(savedInstanceState)
        BenchmarkStartupFixture.installIfRequested(
            application as BirdyApp,
            intent,
            "release",
        )
        (application as BirdyApp).diaryStartupPrefetch.start()
        window.decorView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
            var drawn = false
            // The listener stays registered, so the flag lets only the first draw produce a mark.
            override fun onDraw() {
                if (drawn) return
                drawn = true
                PerformanceTrace.mark("activity.firstDraw")
            }
        })
        setContent { BirdyTheme { BirdyNavGraph() } }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only presses and releases are traced, each with its event time. The event is always
        // passed on, so tracing does not change touch handling.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> PerformanceTrace.input("input.down", ev.eventTime)
            MotionEvent.ACTION_UP -> PerformanceTrace.input("input.up", ev.eventTime)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the release is traced, which gives one mark per back press.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            PerformanceTrace.input("input.back", event.eventTime)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        PerformanceTrace.mark("activity.resume")
        (application as BirdyApp).appUpdates.check(LocaleHelper.currentLocale.toLanguageTag())
    }
}
