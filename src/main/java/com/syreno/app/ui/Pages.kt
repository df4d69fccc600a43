/*
 * Renders the navigation pages: PageView picks a view for each Page variant, and the collection,
 * artist and album views all build on TrackList with a header made of BackRow, cover or photo, and
 * PlayButtons. Each view reads its tracks, loading flag, message and scroll state from the page
 * object, so that state lives on the page rather than in the composable. Navigation and reloading
 * go to MusicViewModel, playback goes to PlayerConnection, and favorites and downloads go to
 * Library and Downloads. The artist view also provides LocalOpenArtist, so tapping a co-artist's
 * name inside its track list opens that artist's page.
 */
package com.syreno.app.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.syreno.app.data.AlbumShort
import com.syreno.app.data.Downloads
import com.syreno.app.data.Library
import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

/**
 * Number of tracks an artist page shows until the user expands it; it is also the threshold for
 * showing the «Показать все» footer.
 */
private const val TOP_TRACKS = 10

/** Открывает страницу артиста по клику на его имя. Null — некуда. */
val LocalOpenArtist = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Главный артист — первый в строке соавторов. */
fun mainArtist(artist: String): String =
    Regex("""\s*(,|&| feat\.? | ft\.? | x )\s*""", RegexOption.IGNORE_CASE).split(artist).first().trim()

/**
 * Only the album view receives downloads, since it is the only view with download actions.
 */
@Composable
fun PageView(
    page: Page,
    vm: MusicViewModel,
    player: PlayerConnection,
    library: Library,
    downloads: Downloads,
) {
    when (page) {
        is Page.CollectionPage -> CollectionPageView(page, vm, player, library)
        is Page.ArtistPage -> ArtistPageView(page, vm, player, library)
        is Page.AlbumPage -> AlbumPageView(page, vm, player, library, downloads)
        is Page.AllGenresPage -> AllGenresView(page, vm)
    }
}

/** Все жанры — сетка плиток. */
@Composable
private fun AllGenresView(page: Page.AllGenresPage, vm: MusicViewModel) {
    val genres = page.genres
    // The Box lets the spinner and the message overlay the centre of the grid instead of taking a
    // grid cell.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Сетка прижата вверх: плитки не центрируются вертикально, даже если не хватает заполнить холст.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp + LocalBottomInset.current),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header spans the whole row through maxLineSpan, so the back button and title are
            // not squeezed into one 160dp adaptive cell.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    BackRow(vm)
                    // The count is added only when there are genres, e.g. 12 genres gives «Все
                    // жанры · 12».
                    Text(
                        if (genres.isEmpty()) "Все жанры" else "Все жанры · ${genres.size}",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
            }
            // Keys come from genre ids so tiles keep their identity when the list changes; Compose
            // lazy layouts reject duplicate keys.
            items(genres.size, key = { genres[it].id }) { i ->
                GenreCard(
                    genre = genres[i],
                    onOpen = {
                        vm.openCollection(genres[i])
                    },
                )
            }
        }
        // The spinner shows only while nothing has loaded yet, so a reload with tiles already on
        // screen does not cover them.
        if (page.list.loading && genres.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center))
        // The message is drawn whenever it is non-null, even on top of loaded tiles.
        page.list.message?.let { Text(it, modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** Коллекция: обложка, кнопки проигрывания и список треков. */
@Composable
private fun CollectionPageView(
    page: Page.CollectionPage,
    vm: MusicViewModel,
    player: PlayerConnection,
    library: Library,
) {
    val collection = page.collection
    TrackList(
        tracks = page.list.tracks,
        player = player,
        library = library,
        loading = page.list.loading,
        message = page.list.message,
        onLoadMore = { vm.reload(page) },
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        listState = page.scroll,
        header = {
            Column {
                BackRow(vm)
                // The header prefers the number of loaded tracks and falls back to the
                // collection's own count: 0 loaded with count 50 shows 50, while 37 loaded shows
                // 37.
                val count = page.list.tracks.size.takeIf { it > 0 } ?: collection.count
                // A copy carries the adjusted count to the cover, and page.collection itself is
                // left unchanged.
                val shown = collection.copy(count = count)
                val config = LocalConfiguration.current
                // Orientation comes from LocalConfiguration, so rotating the device recomposes the
                // header into the other layout.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Горизонталь: обложка широким кадром (2.2:1 — не на весь экран в одну
                    // высоту) слева, кнопки справа.
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cover and buttons each get weight 1f, so they split the row width
                        // equally; the cover arguments match the portrait branch.
                        CollectionCover(shown, Modifier.weight(1f), true, 2.2f, 28)
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            PlayButtons(page, player, center = true)
                        }
                    }
                } else {
                    // In portrait the cover spans the full width and the buttons sit below it,
                    // aligned to the start.
                    CollectionCover(shown, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), true, 2.2f, 28)
                    PlayButtons(page, player, center = false)
                }
            }
        },
    )
}

/** Артист: фото и имя по центру, кнопки проигрывания, альбомы, популярные треки. */
@Composable
private fun ArtistPageView(
    page: Page.ArtistPage,
    vm: MusicViewModel,
    player: PlayerConnection,
    library: Library,
) {
    // all is the full loaded list, and shown is what the rows display; TrackList gets all as its
    // queue while listing only shown.
    val all = page.list.tracks
    // Example: with 25 tracks and showAll false, 10 rows are shown and the footer reads «Показать
    // все (25)».
    val shown = if (page.showAll) all else all.take(TOP_TRACKS)
    // Клик по имени соавтора открывает его страницу; текущего артиста повторно не открываем.
    CompositionLocalProvider(
        LocalOpenArtist provides { name ->
            if (!mainArtist(name).equals(page.name, ignoreCase = true)) vm.openArtist(name)
        },
    ) {
        // The provided callback compares the main artist of the tapped name with page.name,
        // ignoring case, so "artist feat. Other" on the page of "Artist" opens nothing, while
        // "Other" opens that page.
        TrackList(
            tracks = shown,
            player = player,
            library = library,
            loading = page.list.loading,
            message = page.list.message,
            onLoadMore = { vm.reload(page) },
            modifier = Modifier.background(MaterialTheme.colorScheme.background),
            listState = page.scroll,
            queue = all,
            header = {
                Column {
                    BackRow(vm)
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        RoundImage(page.picture, 160.dp, Icons.Rounded.Person)
                        Text(
                            page.title,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp),
                        )
                        // The subtitle appears only when there are tracks, and listOfNotNull drops
                        // the album part when there are no albums, e.g. 5 tracks and 0 albums
                        // shows only the track count.
                        if (all.isNotEmpty()) {
                            Text(
                                listOfNotNull(
                                    tracksCount(all.size),
                                    page.albums.size.takeIf { it > 0 }?.let { albumsCount(it) },
                                ).joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // PlayButtons plays page.list.tracks, the full list, not only the visible top
                    // tracks.
                    PlayButtons(page, player, center = true)
                    if (page.albums.isNotEmpty()) {
                        SectionTitle("Альбомы")
                        // The album opens with page.title passed alongside it, which AlbumPageView
                        // later shows as page.artist.
                        AlbumsRow(page.albums, page.rowScroll, onOpen = { vm.openAlbum(it, page.title) })
                    }
                    if (all.isNotEmpty()) {
                        // The section title follows showAll, so it changes together with the row
                        // count.
                        SectionTitle(if (page.showAll) "Все треки" else "Популярные треки")
                    }
                }
            },
            footer = {
                if (!page.showAll && all.size > TOP_TRACKS) {
                    // Tapping sets showAll on the page object and does not reload; the footer then
                    // disappears because its condition requires showAll to be false.
                    TextButton(onClick = { page.showAll = true }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Text("Показать все (${all.size})")
                    }
                }
            },
        )
    }
}

@Composable
private fun AlbumPageView(
    page: Page.AlbumPage,
    vm: MusicViewModel,
    player: PlayerConnection,
    library: Library,
    downloads: Downloads,
) {
    val album = page.album
    // This is the only TrackList call that receives downloads.
    TrackList(
        tracks = page.list.tracks,
        player = player,
        library = library,
        downloads = downloads,
        loading = page.list.loading,
        message = page.list.message,
        onLoadMore = { vm.reload(page) },
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        listState = page.scroll,
        header = {
            Column {
                BackRow(vm)
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    SquareImage(album.cover, 220.dp)
                    Text(
                        album.title,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp),
                    )
                    // The meta line joins the artist, the year if it is positive, and «EP» only
                    // for type "ep"; with year 0 and a type other than "ep", it is just the
                    // artist.
                    val meta =
                        listOfNotNull(
                            page.artist,
                            album.year.takeIf { it > 0 }?.toString(),
                            if (album.type == "ep") "EP" else null,
                        ).joinToString(" · ")
                    // The whole meta line is clickable and opens page.artist, including the year
                    // and EP parts.
                    Text(
                        meta,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.clickable { vm.openArtist(page.artist) }.padding(4.dp),
                    )
                }
                // The album actions go in the extra slot, after the shuffle button, and use the
                // same 12dp spacing.
                PlayButtons(
                    page, player, center = true,
                    extra = { AlbumActions(page.list.tracks, library, downloads) },
                )
            }
        },
        footer = { if (page.missing.isNotEmpty() && page.list.tracks.isNotEmpty()) Text("Нет в каталоге: " + page.missing.joinToString(", ") { it.title }, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) },
    )
}

/** Кнопки альбома в круглом контурном стиле:
 *  «Добавить альбом в избранное» (иконка + / ✓) и «Скачать альбом» (иконка загрузки /
 *  готово, пока качается — кольцо прогресса «done/all»). */
@Composable
private fun AlbumActions(
    tracks: List<Track>,
    library: Library,
    downloads: Downloads,
) {
    // isNotEmpty is needed because all() is true on an empty list, which would otherwise mark an
    // empty album as favorite.
    val allFav = tracks.isNotEmpty() && tracks.all { library.isFavorite(it) }
    // Statuses are looked up in downloads.status by track id, and tracks missing from the map
    // count as not done.
    val doneCount = tracks.count { downloads.status[it.id] == Downloads.Status.Done }
    // The album counts as downloading while any track is Queued or Loading.
    val downloading = tracks.any {
        val s = downloads.status[it.id]
        s == Downloads.Status.Queued || s is Downloads.Status.Loading
    }
    // The toggle removes every track only when all of them are favorites; otherwise it adds the
    // whole list, including tracks that are already favorites.
    IconCircle(
        icon = if (allFav) Icons.Rounded.Check else Icons.Rounded.Add,
        label = if (allFav) "Убрать альбом из избранного" else "Добавить альбом в избранное",
        enabled = tracks.isNotEmpty(),
        active = allFav,
        onClick = { if (allFav) library.removeAll(tracks) else library.addAll(tracks) },
    )
    Box(contentAlignment = Alignment.Center) {
        // Example: 12 tracks with 12 Done gives allDone, while 11 Done keeps the download button.
        val allDone = tracks.isNotEmpty() && doneCount == tracks.size
        // The button is disabled while downloading or when all tracks are done. A tap first adds
        // the tracks to the library, then enqueues only the tracks whose status is not Done.
        IconCircle(
            icon = if (allDone) Icons.Rounded.DownloadDone else Icons.Rounded.Download,
            label = if (allDone) "Альбом скачан" else "Скачать альбом",
            enabled = tracks.isNotEmpty() && !allDone && !downloading,
            active = allDone,
            onClick = {
                library.addAll(tracks)
                tracks.filter { downloads.status[it.id] != Downloads.Status.Done }
                    .forEach { downloads.enqueue(it) }
            },
        )
        // The 48dp ring matches the button size so it traces the outline; progress is done/all,
        // e.g. 3 of 12 gives 0.25. tracks is non-empty here because downloading requires at least
        // one track.
        if (downloading) {
            CircularProgressIndicator(
                progress = { doneCount.toFloat() / tracks.size },
                modifier = Modifier.size(48.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Круглая контурная кнопка действия 48dp с иконкой посередине. [active] красит
 * иконку в primary, в том числе в выключенном состоянии.
 */
@Composable
private fun IconCircle(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // Keeping primary for the disabled active state lets a fully downloaded album show a
    // highlighted but disabled icon; inactive disabled icons use onSurface at 38% alpha.
    OutlinedIconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(48.dp),
        colors =
            IconButtonDefaults.outlinedIconButtonColors(
                contentColor = if (active) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurface,
                disabledContentColor = if (active) MaterialTheme.colorScheme.primary
                                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            ),
    ) {
        Icon(icon, contentDescription = label)
    }
}

@Composable
private fun BackRow(vm: MusicViewModel) {
    // Going back is left entirely to vm.back.
    IconButton(onClick = vm::back) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}

/** Кнопки проигрывания: «Слушать все треки» + круглая «Перемешать», затем [extra].
 *  При center=false кнопки прижаты к левому краю. */
@Composable
private fun PlayButtons(
    page: Page,
    player: PlayerConnection,
    center: Boolean = false,
    extra: @Composable () -> Unit = {},
) {
    // Both buttons read page.list.tracks and are enabled only when it is non-empty.
    val tracks = page.list.tracks
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement =
            if (center) Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)
            else Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Plays the list in order from the first track.
        FilledTonalButton(
            onClick = { player.play(tracks, 0, shuffle = false) },
            enabled = tracks.isNotEmpty(),
            modifier = Modifier.height(48.dp),
        ) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Слушать все треки")
        }
        // Shuffle starts at a random index; indices.random() throws on an empty range, and the
        // button is enabled only for a non-empty list.
        IconCircle(
            icon = Icons.Rounded.Shuffle,
            label = "Перемешать",
            enabled = tracks.isNotEmpty(),
            onClick = { player.play(tracks, tracks.indices.random(), shuffle = true) },
        )
        extra()
    }
}

@Composable
private fun AlbumsRow(albums: List<AlbumShort>, state: LazyListState, onOpen: (AlbumShort) -> Unit) {
    LazyRow(
        state = state,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Album ids are the keys, which keeps each item's identity, and with it the saved
        // rowScroll position, stable across recompositions.
        items(albums.size, key = { albums[it].id }) {
            val album = albums[it]
            // The whole 140dp column is the tap target; the title is limited to one line so long
            // names do not change the row height.
            Column(Modifier.width(140.dp).clickable { onOpen(album) }) {
                SquareImage(album.cover, 140.dp)
                Text(album.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            }
        }
    }
}

@Composable
private fun SquareImage(
    url: String,
    size: Dp,
) {
    // clip comes before background so the surfaceVariant fill takes the card shape;
    // aspectRatio(1f) keeps the box square.
    Box(
        modifier =
            Modifier
                .size(size)
                .aspectRatio(1f)
                .clip(AppShape.Card)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A blank url, including one of only whitespace, shows BrandCover instead of trying to
        // load an image.
        if (url.isBlank()) {
            BrandCover()
        } else {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun RoundImage(
    url: String,
    size: Dp,
    placeholder: ImageVector,
) {
    Box(
        modifier =
            Modifier.size(size).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder icon is always drawn first at half size, and a loaded image drawn over
        // it covers it; if nothing is drawn, the icon stays visible.
        Icon(placeholder, contentDescription = null, modifier = Modifier.size(size / 2), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only an empty url skips loading; unlike SquareImage, a whitespace-only url is still
        // passed to AsyncImage.
        if (url.isNotEmpty()) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Picks the Russian plural form by the last digits: 1 and 21 give «альбом», 3 gives «альбома», 5,
 * 11 and 112 give «альбомов».
 */
private fun albumsCount(n: Int): String {
    val s =
        when {
            // The 11–14 check must come first; otherwise 11 would match the last-digit-1 rule and
            // 12–14 the 2–4 rule.
            n % 100 in 11..14 -> "альбомов"
            n % 10 == 1 -> "альбом"
            n % 10 in 2..4 -> "альбома"
            else -> "альбомов"
        }
    return "$n $s"
}
