// Stand-in for the mapzen speakerbox library (not served by the registry): only the members this app calls.
package com.mapzen.speakerbox

import android.app.Application
import android.speech.tts.TextToSpeech

/** Speaks texts through TextToSpeech; a text the engine refuses before it is ready is spoken once it is. */
class Speakerbox(application: Application) {
    private val waiting = ArrayList<String>()
    private val tts: TextToSpeech = TextToSpeech(application) { status ->
        val texts = ArrayList(waiting)
        waiting.clear()
        if (status == TextToSpeech.SUCCESS) texts.forEach { play(it) }
    }

    fun play(text: String) {
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, text) != TextToSpeech.SUCCESS) waiting.add(text)
    }
}
