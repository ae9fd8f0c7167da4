/*
 * Speaks text through a JSAPI synthesizer backed by FreeTTS, held in one static field that all
 * methods share. init must create and allocate the synthesizer first; until then speak and reset
 * return false. speak blocks the caller until the engine's queue is empty.
 */
package belveto;

import java.beans.PropertyVetoException;
import java.util.Locale;

import javax.speech.AudioException;
import javax.speech.Central;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineStateError;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.Voice;

public class ReadTextAloud
{
	private static Synthesizer sintet;
	private static SynthesizerModeDesc required;

	public static boolean init(int locale)
	{
		String modeName = "general";

		listAllVoices(modeName);
		
		try
		{
			// Keeps a voice directory already set through the system property, and sets a default
			// only when none is given.
			if (System.getProperty("freetts.voices") == null)
				System.setProperty("freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
			Central.registerEngineCentral("com.sun.speech.freetts.jsapi.FreeTTSEngineCentral");
			// Locale 0 asks for an Italian engine, matching LANG's index 0 for Italian; any other
			// value asks for US English.
			if (locale == 0)
				required = new SynthesizerModeDesc(null,modeName,Locale.ITALIAN,null,null);
			else
				required = new SynthesizerModeDesc(null,modeName,Locale.US,null,null);

			sintet = Central.createSynthesizer(required);
		}
		catch (EngineException e)
		{
			sintet=null;
		}
		catch (IllegalArgumentException e)
		{
		}
		
		// After an IllegalArgumentException sintet keeps its previous value, so this check sees
		// either a synthesizer from an earlier init or null.
		if (sintet != null)
		{
			try
			{
				sintet.allocate();
			}
			catch (EngineStateError e)
			{
				return false;
			}
			catch (EngineException e)
			{
				return false;
			}

			// Use a default voice (female, any age).
			Voice v = new Voice(null, Voice.GENDER_FEMALE, Voice.AGE_DONT_CARE,
					null);
			System.out.println("Using voice " + v);

			// Set the synthesis voice to use for the utterance.
			SynthesizerProperties props = sintet.getSynthesizerProperties();
			// A vetoed property is ignored, and init still reports success with whatever settings
			// the engine accepted.
			try
			{
				props.setVoice(v);
				props.setVolume(1.0f);
				props.setSpeakingRate(200);
			}
			catch (PropertyVetoException e)
			{
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Print information about all the voices of a particular synthesis engine.
	 */
	public static void listAllVoices(String modeName)
	{
		System.out.println();
		System.out.println("All " + modeName + " Mode JSAPI Synthesizers and Voices:");

		SynthesizerModeDesc required = new SynthesizerModeDesc(null, modeName, Locale.US, null, null);
		
		// Lists only US-English engines of the given mode, whatever locale init later requests.
		EngineList engineList = Central.availableSynthesizers(required);
		for (int i = 0; i < engineList.size(); i++)
		{
			SynthesizerModeDesc desc = (SynthesizerModeDesc) engineList.get(i);
			System.out.println("    " + desc.getEngineName() + " (mode=" + desc.getModeName()
							+ ", locale=" + desc.getLocale() + "):");

			Voice[] voices = desc.getVoices();
			for (int j = 0; j < voices.length; j++)
				System.out.println("        " + voices[j].getName());
		}
	}

	public static boolean reset()
	{
		if (sintet != null)
			try
			{
				sintet.deallocate();
				return true;
			}
			catch (EngineStateError e)
			{
				return false;
			}
			catch (EngineException e)
			{
				return false;
			}
		else
			return false;
	}

	public static boolean speak(String text, int attr)
	{
		if (sintet != null)
			try
			{
				// Resumes the engine in case it was paused, then queues the text. Returns false if
				// the engine or audio fails or the wait is interrupted.
				sintet.resume();
				sintet.speakPlainText(text, null);
				// wait until the speech queue is empty (FreeTTS can leave QUEUE_NOT_EMPTY set on an empty queue)
				while (sintet.enumerateQueue().hasMoreElements())
					Thread.sleep(20);
				return true;
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
			catch (InterruptedException e)
			{
				return false;
			}
			catch (EngineStateError e)
			{
				return false;
			}
			catch (AudioException e)
			{
				return false;
			}
		else
			return false;
	}
}
