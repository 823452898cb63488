/*
 * The app's screens: the list of events and the detail of the selected one, with its card in
 * sections, the refresh and update controls, and the rows that draw each kind of card item.
 */
package com.obrebex.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrebex.app.data.Brand
import com.obrebex.app.data.CardItem
import com.obrebex.app.data.EventRepository
import com.obrebex.app.data.Http
import com.obrebex.app.data.MatchParser
import com.obrebex.app.data.SegmentParser
import com.obrebex.app.data.Side
import com.obrebex.app.data.TimeText
import com.obrebex.app.data.WweEvent
import com.obrebex.app.update.Updater
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

val Muted = Color(0xFF9AA0A6)
val WinGreen = Color(0xFF7CD992)
private val Background = Color(0xFF121212)
private val ErrorRed = Color(0xFFFF6B6B)
/**
 * Image URLs that start with this prefix come from the app's bundled assets, not the network.
 * loadBitmap removes the prefix to get the asset path.
 */
private const val ASSETS = "file:///android_asset/"

/**
 * The when has no else branch, so it must cover every Brand value. A new Brand does not compile
 * until it gets a colour here. NXT_PLE shares NXT's yellow, and SPECIAL shares the PLE purple.
 */
private fun accentOf(brand: Brand): Color = when (brand) {
    Brand.RAW -> Color(0xFFE53935)
    Brand.SMACKDOWN -> Color(0xFF1E88E5)
    Brand.NXT, Brand.NXT_PLE -> Color(0xFFFDD835)
    Brand.PLE, Brand.SPECIAL -> Color(0xFFB388FF)
}

/**
 * The detail screen shows when selectedId names an event in the current snapshot; otherwise the
 * sorted list shows. selected is looked up again on each recomposition. If a refresh drops the
 * selected event, the screen falls back to the list without any explicit reset.
 */
@Composable
fun AppRoot(
    openEventId: MutableStateFlow<String?>,
    actionError: MutableStateFlow<String?>,
    onRefresh: () -> Unit,
    onTestNotification: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (Updater.Release) -> Unit,
) {
    val snapshot by EventRepository.snapshot.collectAsState()
    val refreshing by EventRepository.refreshing.collectAsState()
    val update by Updater.state.collectAsState()
    val pendingOpen = openEventId.collectAsState()
    val error by actionError.collectAsState()
    // The selection is saveable, so the open detail survives a configuration change such as a
    // rotation.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    // now is only seeded here. Only tickNow, launched once for the composable's life, receives it.
    // The list's relative times and the detail's finished state read it.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { tickNow(now) }
    // Keyed on the pending id, so each new value pushed into openEventId reruns the helper. It
    // gets the flow itself as well as the selection, so it can act on both.
    LaunchedEffect(pendingOpen.value) { openPendingEvent(pendingOpen, openEventId, selectedId) }

    val selected = snapshot?.events?.firstOrNull { it.id == selectedId.value }
    // Back is intercepted only while a detail is open, and it returns to the list. On the list,
    // back goes to the system as usual.
    BackHandler(enabled = selected != null) { selectedId.value = null }

    MaterialTheme(colorScheme = darkColorScheme(background = Background, surface = Background)) {
        Surface(Modifier.fillMaxSize()) {
            if (selected != null) {
                // Before the first snapshot arrives, renders is empty, so rows draw names without
                // images.
                EventDetail(selected, snapshot?.renders.orEmpty(), now.longValue) { selectedId.value = null }
            } else {
                // The sort runs on every recomposition of the list, over a copy; the snapshot's
                // own order is left as it is.
                val events = snapshot?.events.orEmpty().sortedWith(WweEventStartComparator())
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            // The action buttons scroll sideways instead of wrapping, so all three
                            // stay on one line on narrow screens.
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                TextButton(onClick = onRefresh) { Text("Recargar") }
                                TextButton(onClick = onTestNotification) { Text("Probar aviso") }
                                TextButton(onClick = onCheckUpdate) { Text("Buscar actualización") }
                            }
                            if (refreshing) Text("Actualizando…", color = Muted)
                            error?.let { Text(it, color = ErrorRed) }
                            UpdateStatus(update, onInstallUpdate)
                        }
                    }
                    // Each row's key is derived from WweEvent::id over the same sorted list. A row
                    // then keeps its state when a refresh reorders events. LazyColumn rejects
                    // duplicate keys, so ids must be unique within a snapshot.
                    items(
                        events.size,
                        key = ListItemKeyLookup(WweEvent::id, events),
                        contentType = ListItemContentTypeLookup(ListItemNullKey, events),
                    ) { i -> ListEventItem(events, now.longValue) { selectedId.value = it.id }.invoke(this, i) }
                }
            }
        }
    }
}

@Composable
private fun UpdateStatus(update: Updater.State, onInstallUpdate: (Updater.Release) -> Unit) {
    // "Más tarde" hides this offer; the next check's state shows it again.
    var later by remember(update) { mutableStateOf(false) }
    // State is sealed and the when has no else branch, so a new State subtype needs a branch here.
    // Idle shows nothing, and Available shows nothing once "later" is set.
    when (update) {
        is Updater.State.Available -> if (!later) {
            Text("Nueva versión ${update.release.version} disponible", color = WinGreen)
            Row {
                TextButton(onClick = { onInstallUpdate(update.release) }) { Text("Actualizar") }
                TextButton(onClick = { later = true }, content = ComposableSingletonsAppUiKt.laterLabel)
            }
        }
        Updater.State.Idle -> {}
        Updater.State.Checking -> Text("Buscando actualizaciones…", color = Muted)
        Updater.State.UpToDate -> Text("La app está al día", color = Muted)
        is Updater.State.Downloading -> Text("Descargando la versión ${update.release.version}…", color = Muted)
        is Updater.State.NeedsPermission -> Text("Permite instalar apps desde aquí para actualizar", color = Muted)
        is Updater.State.Failed -> Text(update.message, color = ErrorRed)
    }
}

@Composable
fun EventCard(event: WweEvent, now: Long, onClick: () -> Unit) {
    val accent = accentOf(event.brand)
    // A live event's relative time is drawn in red instead of the brand accent.
    val live = TimeText.isLive(event.startMillis, now)
    val relative = TimeText.relative(event.startMillis, now)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1E1E1E))
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        // The enum name is shown with underscores as spaces, so NXT_PLE reads "NXT PLE".
        Text(event.brand.name.replace('_', ' '), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(event.shortTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${TimeText.date(event.startMillis)} · ${TimeText.hour(event.startMillis)}", color = Muted)
        // Only future starts get the "En" prefix; past and live relative times are shown as
        // TimeText gives them.
        Text(
            if (event.startMillis > now) "En $relative" else relative,
            color = if (live) ErrorRed else accent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun EventDetail(event: WweEvent, renders: Map<String, String>, now: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val accent = accentOf(event.brand)
    val card = event.card
    // The key is the item's position in the full card, found by identity (===). Two equal items
    // therefore still get different keys. For example, the second card item gets "card1" in
    // whichever section it lands. Every item comes from card, so the search never returns -1.
    val key: (CardItem) -> Any = { item -> "card" + card.indexOfFirst { it === item } }
    // The five filters put each item in exactly one section. Matches split by completed, and
    // segments (not matches, with a segment) split the same way. Everything else is an
    // announcement, whether completed or not.
    val doneMatches = card.filter { it.completed && it.isMatch }
    val doneSegments = card.filter { it.completed && !it.isMatch && it.segment != null }
    val matches = card.filter { !it.completed && it.isMatch }
    val segments = card.filter { !it.completed && !it.isMatch && it.segment != null }
    val announcements = card.filter { !it.isMatch && it.segment == null }
    // finished is false before the start and while TimeText still counts the event as live. It
    // turns true only after that.
    val finished = now >= event.startMillis && !TimeText.isLive(event.startMillis, now)

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column {
                IconButton(onClick = onBack, content = ComposableSingletonsAppUiKt.backIcon)
                event.bannerUrl?.let {
                    RemoteImage(it, Modifier.fillMaxWidth().height(180.dp), ContentScale.Crop)
                }
                Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                    Text(event.name, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(TimeText.longDate(event.startMillis), color = accent)
                    Text("${TimeText.hour(event.startMillis)} (hora España)", color = Muted)
                    listOfNotNull(event.venue, event.city).forEach { Text(it, color = Muted) }
                    event.watchUrl?.let { url ->
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }) { Text("Ver en Netflix", color = accent) }
                    }
                }
            }
        }
        // The completed heading appears only when at least one finished match or segment exists.
        if (doneMatches.isNotEmpty() || doneSegments.isNotEmpty()) {
            item(content = ComposableSingletonsAppUiKt.completedTitle)
        }
        items(
            doneMatches.size,
            key = DetailItemsKey2(key, doneMatches),
            contentType = DetailItemsContentType3(DetailItemsNull1, doneMatches),
        ) { i -> DetailItemsMatchRow4(doneMatches, accent, renders).invoke(this, i) }
        items(
            doneSegments.size,
            key = DetailItemsKey6(key, doneSegments),
            contentType = DetailItemContentTypeLookup(DetailItemsNull5, doneSegments),
        ) { i -> DetailSegmentRowItem(doneSegments, accent, renders).invoke(this, i) }
        // The section order is: completed matches, completed segments, the order badge, pending
        // matches, pending segments, announcements. The badge therefore sits directly above the
        // pending matches.
        if (event.orderConfirmed) item(content = ComposableSingletonsAppUiKt.orderConfirmedBadge)
        items(
            matches.size,
            key = DetailItemsKey10(key, matches),
            contentType = DetailItemsContentType11(DetailItemNullKey, matches),
        ) { i -> DetailItemsMatchRow12(matches, accent, renders, finished).invoke(this, i) }
        items(
            segments.size,
            key = DetailItemsKey14(key, segments),
            contentType = DetailItemsContentType15(DetailItemsNull13, segments),
        ) { i -> DetailItemsSegmentRow16(segments, accent, renders).invoke(this, i) }
        items(
            announcements.size,
            key = DetailItemsKey18(key, announcements),
            contentType = DetailItemsContentType19(DetailItemsNull17, announcements),
        ) { i -> DetailItemsAnnouncementRow20(announcements, accent).invoke(this, i) }
        // The empty message depends on card, not on the sections. Every item lands in some
        // section, so the two cannot disagree.
        if (card.isEmpty()) item(content = ComposableSingletonsAppUiKt.emptyCardMessage)
        // This trailing item is always added, after whatever the card produced.
        item(content = ComposableSingletonsAppUiKt.navigationBarSpacer)
    }
}

@Composable
fun SectionTitle(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.padding(start = 18.dp, top = 20.dp, bottom = 4.dp),
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
    )
}

@Composable
fun MatchRow(item: CardItem, accent: Color, renders: Map<String, String>, finished: Boolean) {
    // Winners are normalized with the same function NamesLayer applies to side names and teams, so
    // the comparison ignores how each source spelled a name.
    val winners = item.winner.orEmpty().map(MatchParser::normalizeName).toSet()
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
        // Format and stipulation share one line joined by " · ". The line is skipped when both are
        // null.
        listOfNotNull(item.format, item.stipulation).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            Text(it, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        item.championship?.let { Text(it, color = Color(0xFFFFD54F), fontSize = 13.sp) }
        // An item without sides falls back to its title, and no render or name layers are built.
        if (item.sides.isEmpty()) {
            Text(item.title, fontWeight = FontWeight.SemiBold)
        } else {
            RendersLayer(item.sides, renders)
            NamesLayer(item.sides, winners, finished)
        }
        // The winner line is hidden until the event is finished, even when the card already
        // carries a winner.
        if (finished && winners.isNotEmpty()) {
            Text("Ganador: " + item.winner.orEmpty().joinToString(" y "), color = WinGreen, fontWeight = FontWeight.Bold)
        }
        MatchParser.finishNote(item)?.let { Text(it, color = Muted, fontSize = 13.sp) }
    }
}

@Composable
fun SegmentRow(item: CardItem, accent: Color, renders: Map<String, String>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
        RendersLayer(item.sides, renders)
        Text(SegmentParser.describe(item), color = accent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AnnouncementRow(item: CardItem, accent: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
        Text("• ", color = accent, fontWeight = FontWeight.Bold)
        Column {
            Text(item.title, fontWeight = FontWeight.SemiBold)
            item.detail?.let { Text(it, color = Muted, fontSize = 13.sp) }
        }
    }
}

/** Each side's names across the row: the team above its members, the champion marked "(c)". */
@Composable
private fun NamesLayer(sides: List<Side>, winners: Set<String>, finished: Boolean) {
    val teams = mutableListOf<NamesLayerTeamSlot>()
    val slots = mutableListOf<NamesLayerSlot>()
    sides.forEachIndexed { r, side ->
        val left = r.toFloat() / sides.size
        val width = 1f / sides.size
        // A side counts as the winner only when finished is true and one of its names or its team
        // matches a normalized winner.
        val win = finished && (side.names + listOfNotNull(side.team)).any { MatchParser.normalizeName(it) in winners }
        val mark = if (side.champion) " (c)" else ""
        side.team?.let { teams += NamesLayerTeamSlot(it + mark, left, width, win) }
        // The side's share is split evenly among its names. coerceAtLeast(1) avoids dividing by
        // zero when a side has a team but no names. Two names in a half-width side get 0.25 each.
        val each = width / side.names.size.coerceAtLeast(1)
        side.names.forEachIndexed { i, name ->
            val text = if (side.team == null) name + mark else name
            // Each slot carries a one-line text at 15 sp and a two-line fallback at 12 sp. The
            // fallback breaks only at the first space.
            slots += NamesLayerSlot(text, left + each * i, each, 15f, text.replaceFirst(' ', '\n'), 12f, win)
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val full = maxWidth
        Column {
            if (teams.isNotEmpty()) Box(Modifier.fillMaxWidth()) {
                teams.forEach { t ->
                    Text(
                        t.text,
                        modifier = Modifier.offset(x = full * t.left).width(full * t.width),
                        color = if (t.win) WinGreen else Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Box(Modifier.fillMaxWidth()) {
                slots.forEach { s ->
                    // A name that would not fit on one line at its size takes two smaller lines.
                    val oneLine = s.text.length * s.one * 0.55f <= (full * s.width).value
                    Text(
                        if (oneLine) s.text else s.twoLines,
                        modifier = Modifier.offset(x = full * s.left).width(full * s.width),
                        color = if (s.win) WinGreen else Color.White,
                        fontSize = (if (oneLine) s.one else s.twoSp).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/** The renders of each side's names; those nearest the middle are drawn last, on top. */
@Composable
private fun RendersLayer(sides: List<Side>, renders: Map<String, String>) {
    val all = sides.map { s -> s.names.map { renders[MatchParser.normalizeName(it)].orEmpty() } }
    // When no name has a render, nothing is drawn, and the row does not reserve the 110 dp image
    // height.
    if (all.flatten().none { it.isNotEmpty() }) return
    val itemH = 110.dp
    BoxWithConstraints(Modifier.fillMaxWidth().height(itemH)) {
        val sideW = maxWidth / all.size
        // Images are at most 96 dp wide and never wider than one side's share.
        val itemW = minOf(96.dp, sideW)
        val most = all.maxOf { it.size }
        // step is the offset between neighbouring images in a side, so images overlap. It is at
        // most 0.8 of an image, and small enough that the largest side fits. For example, a 360 dp
        // row with two sides gives sideW 180 and itemW 96. A side of three names then gets step
        // min(76.8, 84 / 2) = 42, filling exactly 96 + 84 = 180.
        val step = if (most > 1) minOf(itemW * 0.8f, (sideW - itemW) / (most - 1)) else 0.dp
        val layout = RLayout(itemW, itemH, step, all.mapIndexed { r, names ->
            sideW * r + (sideW - itemW - step * (names.size - 1).coerceAtLeast(0)) / 2
        })
        val centers = layout.centers(all)
        val flat = all.indices.flatMap { r -> all[r].indices.map { s -> r to s } }
        flat.indices.sortedWith(RendersLayerDistanceComparator(flat)).forEach { i ->
            val (r, s) = flat[i]
            val url = all[r][s]
            // Names without a render keep their place in the layout but draw nothing. This leaves
            // a gap rather than shifting the other images.
            if (url.isNotEmpty()) RemoteImage(url, Modifier.offset(x = centers[r][s] - itemW / 2).size(itemW, itemH))
        }
    }
}

/** Draws the image at url once it has loaded; while loading, or when it fails, draws nothing. */
@Composable
private fun RemoteImage(url: String, modifier: Modifier, scale: ContentScale = ContentScale.Fit) {
    val context = LocalContext.current
    // The load restarts whenever url changes and runs on the IO dispatcher. Any exception becomes
    // null, which RemoteImage treats the same as still loading.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) { runCatching { loadBitmap(context, url) }.getOrNull() }
    }
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = scale) }
}

private fun loadBitmap(context: Context, url: String): ImageBitmap? {
    // Asset URLs open the bundled file by its path after the prefix. Any other URL is read whole
    // into memory through the address Http.route returns.
    val bytes = if (url.startsWith(ASSETS)) {
        context.assets.open(url.removePrefix(ASSETS)).use { it.readBytes() }
    } else {
        URL(Http.route(url)).readBytes()
    }
    // BitmapFactory returns null for bytes it cannot decode, so unreadable data yields no image
    // instead of an error.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
