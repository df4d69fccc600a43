package com.dalvatec.app.data.feedback

/**
 * Категории обратной связи: ключ для отправки и подпись для пользователя.
 */
enum class FeedbackCategory(val key: String, val label: String) {
    /**
     * The key is what gets sent; the label is only shown, so labels can change without changing
     * sent values.
     */
    VIDEO_NOT_PLAYING("video_not_playing", "Не запускается видео"),
    NO_SOUND("no_sound", "Нет звука / не та озвучка"),
    BAD_QUALITY("bad_quality", "Плохое качество / тормозит"),
    WRONG_CONTENT("wrong_content", "Не тот фильм или серия"),
    APP_BUG("app_bug", "Ошибка в приложении"),
    LOGIN("login", "Не получается войти"),
    SUGGESTION("suggestion", "Предложение"),
    OTHER("other", "Другое");

    /**
     * OTHER is the only category in both lists, so either form always offers it.
     */
    companion object {
        /** Категории для отчёта о конкретном фильме/серии. */
        val forMovie = listOf(
            VIDEO_NOT_PLAYING, NO_SOUND, BAD_QUALITY, WRONG_CONTENT, OTHER,
        )

        /** Категории для общей формы (без контекста). */
        val general = listOf(
            APP_BUG, LOGIN, SUGGESTION, OTHER,
        )
    }
}
