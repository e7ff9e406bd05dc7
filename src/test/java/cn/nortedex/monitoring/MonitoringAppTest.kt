/*
 * Robolectric tests that drive the real activity and services against the application's own
 * stores. They cover navigation, QR setup, overview checks, whitelist search and toggles,
 * redaction in the log detail, confirmed log clearing, reporting with retries, signing, the status
 * notification and starting at boot. Helpers find nodes by their visible text and wait either
 * through the compose rule or by polling while idling the main looper, because database writes and
 * reports finish on background threads. A MockWebServer receives the reports, so request paths,
 * signatures and retry counts can be checked.
 */
package cn.nortedex.monitoring

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.nortedex.monitoring.core.AppConstants
import cn.nortedex.monitoring.core.XArrPayMobileReport
import cn.nortedex.monitoring.data.AppConfig
import cn.nortedex.monitoring.data.ReportLog
import cn.nortedex.monitoring.service.MonitorForegroundService
import cn.nortedex.monitoring.service.NotificationReaderService
import com.google.zxing.client.android.Intents
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class MonitoringAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MonitoringApplication>()
    private val config = AppConfig("https://pay.example.com", 1001, "secret-token")

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun open(destination: Destination) = compose.onNodeWithText(destination.label).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun absent(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    /**
     * Polls the semantics tree for up to 5 seconds until some node shows the text.
     */
    private fun await(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun await(condition: () -> Boolean) {
        // Makes up to 100 checks 50 ms apart, about five seconds in all, idling the main looper
        // between them so that posted work runs.
        repeat(100) { if (condition()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        error("timed out")
    }
    private fun logs() = runBlocking { app.repository.logs.first() }
    private fun saveLogs() = runBlocking {
        listOf("com.pay.alpha", "com.bank.beta").forEach {
            // The stored URL includes the token, which the log detail test expects to see
            // redacted.
            app.repository.dao.insert(ReportLog(0, it, "paid", "https://pay.example.com/api/report/1?token=secret-token", true, "ok", 1, 1))
        }
    }

    @Test fun startsShellWithChannelsAndSwitchesDestinations() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Both channels are checked before the activity launches, so they must already exist from
        // application startup.
        assertEquals(app.getString(R.string.service_channel_name), manager.getNotificationChannel(AppConstants.SERVICE_CHANNEL_ID).name)
        assertEquals(app.getString(R.string.alert_channel_name), manager.getNotificationChannel(AppConstants.ALERT_CHANNEL_ID).name)
        launch()
        open(Destination.Settings)
        await("清空日志")
        open(Destination.Whitelist)
        await("Search")
    }

    private fun scan(scenario: ActivityScenario<MainActivity>, action: String, contents: String) = scenario.onActivity {
        click(action)
        // The scanner never really opens: the started intent is captured and answered with a
        // result that holds the code text.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test fun scannedCodeSavesConfigAndBadCodeKeepsIt() {
        val scenario = launch()
        scan(scenario, "扫码配置", """{"site": "https://pay.example.com", "pid": 1001, "token": "secret-token"}""")
        await("https://pay.example.com")
        assertEquals(config, app.secureStore.config.value)
        assertEquals(MonitorForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A pid of 0 fails validation, so an error message appears and the earlier config stays
        // saved.
        scan(scenario, "重新扫码", """{"site": "https://other.example.com", "pid": 0, "token": "t"}""")
        await("商户 ID 必须为正整数")
        assertEquals(config, app.secureStore.config.value)
    }

    @Test fun overviewShowsFailingChecksOnlyAndOpensWhitelist() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Permission, battery and service checks pass here, which leaves listener access and the
        // empty whitelist as the only failing checks.
        app.serviceActive.value = true
        launch()
        await("\u901a\u77e5\u76d1\u542c\u672a\u5f00\u542f")
        await("\u767d\u540d\u5355\u4e3a\u7a7a")
        absent("\u63d0\u9192\u901a\u77e5\u672a\u6388\u6743", "\u53ef\u80fd\u53d7\u7535\u6c60\u4f18\u5316\u9650\u5236", "\u524d\u53f0\u670d\u52a1\u672a\u8fd0\u884c")
        // Clicking the whitelist card's action switches the rail destination to the whitelist
        // screen.
        click("\u9009\u62e9\u5e94\u7528")
        await("Search")
    }

    @Test fun whitelistSearchesAndTogglesApps() {
        val packages = shadowOf(app.packageManager)
        mapOf("com.pay.alpha" to "Alpha Pay", "com.bank.beta" to "Beta Bank").forEach { (name, label) ->
            val info = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
            // Registering a launcher resolve entry makes each package appear in installedApps.
            packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "Main"; applicationInfo = info } })
        }
        launch()
        open(Destination.Whitelist)
        await("Beta Bank")
        compose.onNodeWithText("Search").performTextInput("alpha")
        // The query ignores case, so "alpha" keeps Alpha Pay and drops Beta Bank.
        absent("Beta Bank")
        // A click on the row flips the package into the whitelist, and a second click removes it
        // again.
        click("Alpha Pay")
        assertEquals(setOf("com.pay.alpha"), app.secureStore.whitelist.value)
        click("Alpha Pay")
        assertEquals(emptySet<String>(), app.secureStore.whitelist.value)
    }

    @Test fun logsShowRedactedDetailUntilRailClick() {
        saveLogs()
        launch()
        open(Destination.Logs)
        await("com.bank.beta")
        click("com.pay.alpha")
        // The detail view shows the URL with the token value replaced.
        await("https://pay.example.com/api/report/1?token=已隐藏")
        absent("com.bank.beta")
        // A rail click clears the selection, which brings the list back.
        open(Destination.Logs)
        await("com.bank.beta")
    }

    @Test fun settingsClearsLogsOnlyAfterConfirmation() {
        saveLogs()
        launch()
        open(Destination.Settings)
        await("2 条")
        click("清空日志")
        // Cancel closes the dialog without touching the database.
        click("取消")
        assertEquals(2, logs().size)
        click("清空日志")
        click("清空")
        await("0 条")
        assertEquals(0, logs().size)
    }

    /**
     * Each post builds a fresh listener service and delivers one notification with a fixed title
     * and text.
     */
    private fun post(packageName: String) = Robolectric.buildService(NotificationReaderService::class.java).create().get()
        .onNotificationPosted(StatusBarNotification(packageName, packageName, 1, null, 0, 0,
            Notification.Builder(app, "x").setContentTitle("收款").setContentText("0.01 元").build(), Process.myUserHandle(), null, 0))

    @Test fun reportsWhitelistedNotificationsSignedAndRetriesFailures() = MockWebServer().use { server ->
        server.enqueue(MockResponse(200, body = """{"code":0}"""))
        repeat(AppConstants.MAX_RETRIES + 1) { server.enqueue(MockResponse(500)) }
        server.start()
        app.secureStore.setWhitelisted("com.pay.alpha", true)
        // No config has been saved yet, so this post is dropped.
        post("com.pay.alpha")
        app.secureStore.saveConfig(AppConfig(server.url("/").toString(), 7, "tok"))
        // The package is not whitelisted, so this post is dropped; only the next post reaches the
        // server and gets the 200.
        post("com.other")
        post("com.pay.alpha")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/report/7?token=tok", request.target)
        val body = JSONObject(request.body!!.utf8())
        // The signature is recomputed from the from, content and timestamp fields that were sent,
        // using the same token.
        assertEquals(XArrPayMobileReport.sign(listOf("from", "content", "timestamp").associateWith(body::getString), "tok"), body.getString("sign"))
        await { logs().isNotEmpty() }
        // This report gets only 500 responses, so it fails after MAX_RETRIES attempts, and one
        // queued 500 is never used.
        post("com.pay.alpha")
        await { logs().size == 2 }
        assertEquals(1 + AppConstants.MAX_RETRIES, server.requestCount)
        // Logs come newest first: the failed report with 3 attempts comes before the earlier
        // success with 1.
        assertEquals(listOf(listOf("com.pay.alpha", "收款 0.01 元", false, 3), listOf("com.pay.alpha", "收款 0.01 元", true, 1)),
            logs().map { listOf(it.packageName, it.content, it.success, it.attempts) })
    }

    @Test fun signSortsKeysAndSkipsSignAndBlankValues() {
        val parameters = mapOf("timestamp" to "1", "from" to "XPM", "content" to "a", "sign" to "old", "note" to "")
        // Pins the digest for a map that includes a sign key and a blank value.
        assertEquals("7743dc7e95e752791a94a5750fdf48c3", XArrPayMobileReport.sign(parameters, "s"))
    }

    @Test fun serviceShowsStatusAndAlertsWithoutListenerAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.secureStore.saveConfig(config)
        val service = Robolectric.buildService(MonitorForegroundService::class.java).create()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.getNotification(AppConstants.ALERT_NOTIFICATION_ID) != null }
        fun text(id: Int) = notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // With a config saved but no listener access, the status text names the missing access and
        // shows the whitelist count and the success count.
        assertEquals("通知监听未开启 · 0 个应用 / 0 次成功", text(AppConstants.SERVICE_NOTIFICATION_ID))
        assertEquals("请在应用内打开权限诊断并开启通知使用权", text(AppConstants.ALERT_NOTIFICATION_ID))
        service.destroy()
        // Destroying the service resets the shared active flag.
        assertEquals(false, app.serviceActive.value)
    }

    /**
     * Idling the looper lets the boot receiver run before the assertion.
     */
    private fun boot() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun bootStartsServiceOnlyWithConfig() {
        boot()
        // Without a saved config, no service start is recorded.
        assertNull(shadowOf(app).nextStartedService)
        app.secureStore.saveConfig(config)
        boot()
        assertEquals(MonitorForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
