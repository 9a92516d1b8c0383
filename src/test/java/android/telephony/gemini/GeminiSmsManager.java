/*
 * Collects the text of every message passed to sendTextMessageGemini in one static list, ignoring
 * the addresses, SIM id and intents, so tests can read back what was sent.
 */
package android.telephony.gemini;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the SMS manager of MediaTek dual-SIM devices: keeps each text it is asked to send. */
public class GeminiSmsManager {
	public static final List<String> texts = new ArrayList<String>();

	public static void sendTextMessageGemini(String destinationAddress, String scAddress, String text, int simId,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		texts.add(text);
	}
}
