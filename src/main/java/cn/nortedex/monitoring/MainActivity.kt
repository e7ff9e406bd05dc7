/*
 * Hosts the single activity and its Compose shell, where a navigation rail switches between the
 * overview, whitelist, logs and settings screens, each reading StateFlows from one
 * MonitoringViewModel. At launch the activity starts the foreground monitor if a config is already
 * saved. The overview screen drives setup by showing a card for each failing health check,
 * launching the QR scanner and opening system settings. Health is recomputed on every resume, so
 * coming back from a settings page updates the cards. Log selection lives in the view model, and
 * the rail clears it to return from the detail view to the list.
 */
package cn.nortedex.monitoring

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.nortedex.monitoring.core.Redaction
import cn.nortedex.monitoring.data.InstalledApp
import cn.nortedex.monitoring.service.MonitorForegroundService
import cn.nortedex.monitoring.ui.MonitoringViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.DateFormat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AndroidViewModelFactory is needed because MonitoringViewModel takes the Application, and
        // the provider hands back the same instance across configuration changes.
        val viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MonitoringViewModel::class.java]
        // Without a saved config the service is not started here; parseQr starts it once a code is
        // accepted.
        if (viewModel.config.value != null) MonitorForegroundService.start(this)
        setContent { MaterialTheme { MainShell(viewModel) } }
    }
}

@Composable
private fun MainShell(viewModel: MonitoringViewModel) {
    // The destination is stored by its enum name so rememberSaveable can restore it after
    // recreation, and valueOf turns the name back into the enum.
    val destinationName = rememberSaveable { mutableStateOf(Destination.Overview.name) }
    val destination = Destination.valueOf(destinationName.value)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME fires when the user returns from the listener, permission or battery settings
        // screens, which is when the health flags may have changed.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshHealth() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end with a dispose result, built here from the same owner and
        // observer that were just registered.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Row(Modifier.fillMaxSize()) {
        // Every rail click also clears the selected log, so opening Logs again shows the list
        // instead of the last detail.
        NavigationRail { MainShellRailContent(destination, destinationName) { viewModel.selectedLog.value = null } }
        Box(Modifier.weight(1f)) {
            when (destination) {
                Destination.Overview -> OverviewScreen(viewModel, destinationName)
                Destination.Whitelist -> WhitelistScreen(viewModel)
                Destination.Logs -> LogsScreen(viewModel)
                Destination.Settings -> SettingsScreen(viewModel)
            }
        }
    }
}

@Composable
private fun ScreenColumn(content: LazyListScope.() -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

@Composable
private fun OverviewScreen(viewModel: MonitoringViewModel, destinationName: MutableState<String>) {
    val context = LocalContext.current
    val health by viewModel.health.collectAsState()
    val config by viewModel.config.collectAsState()
    val scanError by viewModel.scanError.collectAsState()
    // A cancelled scan yields null contents and records a cancellation message; any decoded text
    // goes to the view model's parser, which sets or clears the error itself.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(viewModel.parseQr) ?: viewModel.setScanError("扫码已取消")
    }
    // The grant result is ignored, because refreshing health reads the permission state again.
    val requestNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { viewModel.refreshHealth() }
    val cards = buildList<@Composable LazyItemScope.() -> Unit> {
        // No cards are shown until the first health result arrives, rather than every check
        // appearing to fail.
        val h = health ?: return@buildList
        if (!h.notificationAccess) add { OverviewListenerSettingsCard { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) } }
        if (!h.notificationPermission) add { OverviewNotificationPermissionCard { requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) } }
        if (!h.batteryOptimizationIgnored) add {
            OverviewBatteryOptimizationCard {
                // The package: URI points the battery optimization request at this app's own
                // entry.
                context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
            }
        }
        // Refreshing right after the start picks up the new state, and a change in the
        // serviceActive flow also triggers a recompute.
        if (!h.foregroundServiceRunning) add { OverviewRefreshCard { MonitorForegroundService.start(context); viewModel.refreshHealth() } }
        // Writes the same destination state the rail uses, switching the screen to the whitelist.
        if (h.whitelistCount == 0) add { OverviewWhitelistCard { destinationName.value = Destination.Whitelist.name } }
    }
    ScreenColumn {
        // Each entry is a composable lambda, so the item just calls the one at its index.
        items(cards.size, contentType = overviewItemContentTypeNone) { cards[it]() }
        item {
            // With no config the scan is shown as an issue card; once a config exists, only a
            // smaller rescan button remains.
            if (config == null) IssueCard("尚未配置", "请扫描支付站点后台的配置二维码。", "扫码配置") { scan.launch(ScanOptions()) }
            else TextButton({ scan.launch(ScanOptions()) }) { Text("重新扫码") }
        }
        scanError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        config?.let { item { OverviewConfigurationSummary(it, health) } }
        item { OverviewHealthSurface(health) }
    }
}

@Composable
private fun WhitelistScreen(viewModel: MonitoringViewModel) {
    val query = rememberSaveable { mutableStateOf("") }
    val whitelist by viewModel.whitelist.collectAsState()
    // produceState starts with an empty list and loads the installed apps once, through the
    // repository's IO context, when the screen enters composition.
    val installed by produceState(emptyList<InstalledApp>()) { value = viewModel.installedApps() }
    // The match ignores case and checks both the label and the package name; an empty query
    // matches every app, because every string contains the empty string.
    val apps = installed.filter { it.label.contains(query.value, true) || it.packageName.contains(query.value, true) }
    ScreenColumn {
        item(content = WhitelistSearchField(query))
        items(
            apps.size,
            key = WhitelistItemsKey(InstalledApp::packageName, apps),
            contentType = WhitelistItemsContentType(WhitelistItemsContentTypeDefault, apps),
            itemContent = WhitelistItemContent(apps, whitelist, viewModel::setWhitelisted),
        )
    }
}

@Composable
private fun LogsScreen(viewModel: MonitoringViewModel) {
    val logs by viewModel.logs.collectAsState()
    val selected by viewModel.selectedLog.collectAsState()
    val format = remember { DateFormat.getDateTimeInstance() }
    ScreenColumn {
        val log = selected
        // A selected log replaces the whole list with its detail view; list rows are keyed by the
        // id that Room assigns.
        if (log == null) items(logs, key = { it.id }) {
            ListItem(
                headlineContent = { Text(it.packageName) },
                supportingContent = { Text(format.format(it.createdAt)) },
                trailingContent = { Text(if (it.success) "成功" else "失败") },
                modifier = Modifier.clickable { viewModel.selectedLog.value = it },
            )
        } else item {
            DetailSurface {
                DetailLine("时间", format.format(log.createdAt))
                DetailLine("应用", log.packageName)
                DetailLine("结果", if (log.success) "成功" else "失败")
                DetailLine("尝试次数", log.attempts.toString())
                // The URL, body and response all pass through Redaction helpers, so the token
                // inside the stored URL is not shown in full.
                DetailLine("地址", Redaction.url(log.url))
                DetailLine("内容", Redaction.body(log.content))
                DetailLine("响应", Redaction.preview(log.result))
            }
        }
    }
}

@Composable
private fun SettingsScreen(viewModel: MonitoringViewModel) {
    val logs by viewModel.logs.collectAsState()
    // This uses plain remember rather than rememberSaveable, so an open dialog is not restored
    // after the activity is recreated.
    val showClearConfirm = remember { mutableStateOf(false) }
    ScreenColumn { item(content = SettingsDetailItem(logs.size, showClearConfirm)) }
    if (showClearConfirm.value) AlertDialog(
        onDismissRequest = { showClearConfirm.value = false },
        confirmButton = { TextButton({ viewModel.clearLogs(); showClearConfirm.value = false }) { Text("清空") } },
        dismissButton = { TextButton({ showClearConfirm.value = false }) { Text("取消") } },
        title = { Text("清空全部上报日志？") },
    )
}
