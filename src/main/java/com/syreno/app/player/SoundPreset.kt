package com.syreno.app.player

/** Профиль эквалайзера — 5 уровней дБ по опорным частотам. */
class SoundPreset(val name: String, val db: List<Float>)
