package com.fenratix.lockkit

/** Icons available to the UI, referenced by name. */
enum class Glyph {
    Bell, Layers, Person, Alarm, Clock, Moon, Battery, Pin, Calendar, Shield, Drop, Book,
    Check, Lock, Globe, Apps, Phone, Chat, Flame, Chevron, Backspace, Pause, Star,
    Sound, Users, Download, Plus, Minus, Close,
}
