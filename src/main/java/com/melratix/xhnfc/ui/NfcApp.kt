package com.melratix.xhnfc.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.BorderColor
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Contactless
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melratix.xhnfc.data.StoredMediaFile
import com.melratix.xhnfc.model.NdefPayloadSummary
import com.melratix.xhnfc.model.ReadMode
import com.melratix.xhnfc.model.ScanRecord
import com.melratix.xhnfc.model.SessionStatus
import com.melratix.xhnfc.ui.theme.NfcAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val SuccessGreen = Color(0xFF2E9D5B)
private val FailureRed = Color(0xFFD64545)

@Composable
fun NfcApp(
    viewModel: NfcViewModel,
    previewedMedia: StoredMediaFile?,
    onDismissMediaPreview: () -> Unit,
    onOpenMediaUrl: (String) -> Unit,
    onRequestExit: () -> Unit,
) {
    val uiState = viewModel.uiState
    var showPrivacyPolicy by rememberSaveable { mutableStateOf(false) }

    // A read whose record holds an embedded media link opens it once; the URL is then consumed.
    LaunchedEffect(uiState.pendingPreviewMediaUrl) {
        val url = uiState.pendingPreviewMediaUrl ?: return@LaunchedEffect
        onOpenMediaUrl(url)
        viewModel.consumePendingPreviewMediaUrl(url)
    }

    if (showPrivacyPolicy) {
        BackHandler { showPrivacyPolicy = false }
        PrivacyPolicyScreen(onClose = { showPrivacyPolicy = false })
    } else {
        Scaffold(
            bottomBar = { MainNavigationBar(uiState.selectedTab, viewModel::selectTab) },
        ) { innerPadding ->
            val contentModifier = Modifier.padding(innerPadding).fillMaxSize()
            when (uiState.selectedTab) {
                MainTab.READ -> if (uiState.showHistoryPage) {
                    HistoryPage(viewModel, uiState, contentModifier)
                } else {
                    WithStatusCard(uiState, contentModifier) { ReadScreen(viewModel, uiState, Modifier.weight(1f)) }
                }
                MainTab.WRITE -> WithStatusCard(uiState, contentModifier) {
                    WriteScreen(viewModel, uiState, Modifier.weight(1f))
                }
                MainTab.MUSIC -> WithStatusCard(uiState, contentModifier) {
                    MusicCardScreen(viewModel, uiState, Modifier.weight(1f))
                }
                MainTab.ACCESS -> AccessCardScreen(viewModel, uiState, contentModifier)
                MainTab.MORE -> MoreScreen(
                    onOpenPrivacyPolicy = { showPrivacyPolicy = true },
                    onOpenPrivacyAgreement = viewModel::showPrivacyAgreement,
                    onOpenHistory = {
                        viewModel.selectTab(MainTab.READ)
                        viewModel.showHistory()
                    },
                    modifier = contentModifier,
                )
            }
        }
    }

    if (uiState.showPrivacyAgreementDialog) {
        PrivacyAgreementDialog(
            isCancelable = uiState.privacyAgreementAccepted,
            onAccept = viewModel::acceptPrivacyAgreement,
            onDismiss = viewModel::dismissPrivacyAgreement,
            onDecline = onRequestExit,
        )
    }

    previewedMedia?.let { media ->
        MediaPreviewDialog(media = media, onDismiss = onDismissMediaPreview)
    }
}

@Composable
internal fun SectionTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun MainNavigationBar(selectedTab: MainTab, onSelect: (MainTab) -> Unit) {
    NavigationBar {
        MainDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = selectedTab == destination.tab,
                onClick = { onSelect(destination.tab) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) },
            )
        }
        // MORE has no MainDestination entry, so it is added here.
        NavigationBarItem(
            selected = selectedTab == MainTab.MORE,
            onClick = { onSelect(MainTab.MORE) },
            icon = { Icon(Icons.Rounded.MoreHoriz, contentDescription = null) },
            label = { Text("更多") },
        )
    }
}

@Composable
private fun WithStatusCard(
    uiState: NfcUiState,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier) {
        StatusCard(
            visual = statusVisual(uiState),
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp),
        )
        content()
    }
}

/**
 * A missing or switched-off NFC adapter wins over the session status, since no tag can arrive.
 */
private fun statusVisual(uiState: NfcUiState): StatusVisual = when {
    !uiState.nfcSupported -> StatusVisual(
        "当前设备不支持 NFC", "此设备无法读写 NFC 标签", Icons.Rounded.ErrorOutline, FailureRed,
    )
    !uiState.nfcEnabled -> StatusVisual(
        "请先开启系统 NFC", "在系统设置中打开 NFC 后返回本页", Icons.Rounded.Nfc, NfcAmber,
    )
    else -> when (val status = uiState.status) {
        SessionStatus.Idle -> StatusVisual(
            "准备就绪", "选择功能后贴近 NFC 标签", Icons.Rounded.Contactless, NfcAmber,
        )
        SessionStatus.Scanning -> StatusVisual(
            "等待贴卡", "请将 NFC 标签贴近手机背面", Icons.Rounded.Contactless, NfcAmber,
        )
        SessionStatus.Writing -> StatusVisual(
            "等待写入", "请将 NFC 标签贴近手机背面", Icons.Rounded.BorderColor, NfcAmber,
        )
        is SessionStatus.Success -> StatusVisual(
            "操作成功", status.message, Icons.Rounded.CheckCircle, SuccessGreen,
        )
        is SessionStatus.Failure -> StatusVisual(
            "操作失败", status.message, Icons.Rounded.ErrorOutline, FailureRed,
        )
    }
}

@Composable
private fun StatusCard(visual: StatusVisual, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = visual.accent.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, visual.accent.copy(alpha = 0.24f)),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(visual.icon, contentDescription = null, tint = visual.accent, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(visual.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    visual.detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReadScreen(viewModel: NfcViewModel, uiState: NfcUiState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionTitle("读卡模式", "选择模式后将标签贴近手机背面")
            }
            FilledIconButton(
                onClick = { viewModel.showHistory() },
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = NfcAmber),
                content = ComposableSingletons_NfcAppKt.historyIcon,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReadMode.entries.forEach { mode ->
                FilterChip(
                    selected = uiState.selectedReadMode == mode,
                    onClick = { viewModel.setReadMode(mode) },
                    label = { Text(mode.title) },
                )
            }
        }
        Text(
            uiState.selectedReadMode.detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun HistoryPage(viewModel: NfcViewModel, uiState: NfcUiState, modifier: Modifier = Modifier) {
    val record = uiState.selectedHistoryRecordId?.let { id -> uiState.scanHistory.firstOrNull { it.id == id } }
    BackHandler {
        if (record != null) viewModel.backToHistoryList() else viewModel.closeHistory()
    }
    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (record != null) {
                IconButton(onClick = viewModel::backToHistoryList) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            }
            Text(
                text = if (record != null) "记录详情" else "读取记录",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            if (record == null && uiState.scanHistory.isNotEmpty()) {
                TextButton(onClick = viewModel::clearHistory) { Text("清空") }
            }
            IconButton(onClick = viewModel::closeHistory) {
                Icon(Icons.Rounded.Close, contentDescription = "关闭")
            }
        }
        when {
            record != null -> HistoryRecordDetail(
                record = record,
                onUseForWrite = { viewModel.useHistoryRecordForWrite(record) },
                modifier = Modifier.weight(1f),
            )
            uiState.scanHistory.isEmpty() -> Text(
                text = "暂无读取记录，读取标签后会显示在这里",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                historyListItems(uiState.scanHistory, viewModel::openHistoryRecord)
            }
        }
    }
}

@Composable
internal fun HistoryListCard(record: ScanRecord, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                record.headline,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${record.mode.title} · ${formatRecordTime(record.createdAtMillis)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (record.detail.isNotBlank()) {
                Text(
                    record.detail,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun HistoryRecordDetail(record: ScanRecord, onUseForWrite: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(record.headline, style = MaterialTheme.typography.headlineSmall)
        Text(
            "${record.mode.title} · ${formatRecordTime(record.createdAtMillis)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (record.detail.isNotBlank()) {
            Text(record.detail, style = MaterialTheme.typography.bodyMedium)
        }
        Button(onClick = onUseForWrite) { Text("用于写入") }
        PayloadSection("记录内容", record.payloads)
        PayloadSection("M1 扇区数据", record.rawMifarePayloads)
    }
}

@Composable
private fun PayloadSection(title: String, payloads: List<NdefPayloadSummary>) {
    if (payloads.isEmpty()) return
    Text(title, style = MaterialTheme.typography.titleMedium)
    Card(modifier = Modifier.fillMaxWidth()) {
        payloads.forEachIndexed { index, payload ->
            if (index > 0) HorizontalDivider()
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("类型：${payload.type}", style = MaterialTheme.typography.labelLarge)
                Text(payload.value, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "标识：${payload.identifier}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private fun formatRecordTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

@Composable
private fun MoreScreen(
    onOpenPrivacyPolicy: () -> Unit,
    onOpenPrivacyAgreement: () -> Unit,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "more_title", content = ComposableSingletons_NfcAppKt.sectionTitleItem)
        item(key = "privacy_policy") {
            Card(onClick = onOpenPrivacyPolicy, modifier = Modifier.fillMaxWidth()) {
                ComposableSingletons_NfcAppKt.privacyRow()
            }
        }
        item(key = "privacy_agreement") {
            MoreRow(Icons.Rounded.Policy, "隐私协议", onOpenPrivacyAgreement)
        }
        item(key = "history") {
            MoreRow(Icons.Rounded.History, "读取记录", onOpenHistory)
        }
        item(key = "feed_ad", content = ComposableSingletons_NfcAppKt.feedAdItem)
    }
}

@Composable
private fun MoreRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.width(12.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
