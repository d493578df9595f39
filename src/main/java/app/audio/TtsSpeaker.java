/*
 * Speaks a batch of texts through a freshly created text-to-speech engine and reports when the
 * engine is done with them. speak builds an instance whose constructor starts the engine
 * asynchronously. On success, onInit sets the voice language, takes transient audio focus and
 * queues every text under a random id. Each onDone or onError removes one id; the last removal
 * shuts the engine down, releases focus and notifies the callback. The callback receives null both
 * after the last utterance and when engine init fails.
 */
package app.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.ubiris.twdcompass.R;

import app.ui.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A helper class to use Text-To-Speech.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class TtsSpeaker extends UtteranceProgressListener
						implements OnInitListener, OnAudioFocusChangeListener {
	
	public interface Callback {
		public void onFinished(Throwable error);
	}
	
	private Context context;
	private Callback callback;
	private String engine;
	private String[] texts;
	private TextToSpeech tts;
	private AudioManager audioManager;
	
	/**
	 * Ids of queued utterances that have not yet ended, filled by onInit and drained from the
	 * engine's progress callbacks; both paths synchronize on this instance.
	 */
	private Set<String> pendingIds = new TreeSet<String>();
	
	private TtsSpeaker(Context context, Callback callback, String engine, String...texts) {
		
		this.context = context;
		this.callback = callback;
		this.engine = engine;
		this.texts = texts;
		
		// Init runs asynchronously and reports to onInit; tts must be assigned before any use
		// there, which this order gives on the normal path.
		tts = new TextToSpeech(context, this, engine);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
	}
	
	/**
	 * An id's removal is a no-op if it was never added, so the set empties only when every queued
	 * utterance has reported done or error.
	 */
	private synchronized void finishUtterance(String utteranceId) {
		
		pendingIds.remove(utteranceId);
		if(pendingIds.isEmpty()) {
			
			Log.i("TTS", "Shutting down TTS engine.");
			tts.shutdown();
			tts = null;
			
			audioManager.abandonAudioFocus(this);
			
			if(callback != null) {
				callback.onFinished(null);
			}
			
		}
		
	}
	
	/**
	 * Before Lollipop the tag is matched against available locales' language codes, first exactly,
	 * then as a prefix; if none match, the engine's language is left unchanged.
	 */
	public static void applyVoiceLanguage(Context context, TextToSpeech tts) {
		
		String tag = context.getString(R.string.voice_engine_language_tag);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			tts.setLanguage(Locale.forLanguageTag(tag));
		}
		else {
			
			Locale[] allLocales = Locale.getAvailableLocales();
			
			// Try to find a locale whose language matches the tag exactly
			for(Locale locale : allLocales) {
				if(locale.getLanguage().equals(tag)) {
					tts.setLanguage(locale);
					return;
				}
			}
			
			// Fall back to the first locale whose language starts with the tag
			allLocales = Locale.getAvailableLocales();
			for(Locale locale : allLocales) {
				if(locale.getLanguage().startsWith(tag)) {
					tts.setLanguage(locale);
					return;
				}
			}
			
		}
		
	}
	
	public static void speak(Context context, Callback callback, String...texts) {
		// The created instance is handed to the engine as its init listener, which is the only
		// reference this method leaves.
		new TtsSpeaker(context, callback, Settings.getVoiceEngine(context), texts);
	}
	
	private void speakText(TextToSpeech tts, String id, String text) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
		options.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_SYSTEM));
		// QUEUE_ADD keeps texts in order behind anything already queued; the utterance id is what
		// later comes back to onDone and onError.
		tts.speak(text, TextToSpeech.QUEUE_ADD, options);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus changes are only logged; speech is neither paused nor stopped.
		Log.w("TTS", "Audio focus change: " + focusChange);
	}

	@Override
	public void onDone(String text) {
		Log.v("TTS", "Done: " + text);
		finishUtterance(text);
	}

	@Override
	public void onError(String text) {
		Log.w("TTS", "Error: " + text);
		finishUtterance(text);
	}

	@Override
	public synchronized void onInit(int status) {
		
		// On failure nothing is queued and no focus was requested, so only the engine is released.
		if(status != TextToSpeech.SUCCESS) {
			
			Log.e("TTS", "Failed to init TTS engine: " + engine);
			
			tts.shutdown();
			tts = null;
			
			if(callback != null) {
				callback.onFinished(null);
			}
			
		}
		else {
			
			Log.i("TTS", "TTS engine initialized: " + engine);
			
			applyVoiceLanguage(context, tts);
			tts.setOnUtteranceProgressListener(this);
			audioManager.requestAudioFocus(this, AudioManager.STREAM_SYSTEM,
											     AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			
			// With an empty texts array nothing is queued, so no progress callback arrives and
			// finishUtterance is not reached from here.
			for(String text : texts) {
				String id = UUID.randomUUID().toString();
				Log.v("TTS", "Speaking: " + text + " => " + id);
				// The id is recorded before the text is queued, and the engine thread's finishUtterance
				// waits for this loop, so an utterance that ends at once cannot empty the set and shut
				// the engine down while others still wait.
				pendingIds.add(id);
				speakText(tts, id, text);
			}
			
		}
		
	}

	@Override
	public void onStart(String text) {
		// Start events only log.
		Log.v("TTS", "Start: " + text);
	}

}
